/*
 * A test double for the app's delegate in the OPI-NL payment and payment-administration flows.
 * Each callback appends a name to calls and pushes its argument onto that name's queue, so a test
 * can await the name and get the argument back. Prompts also call proceed at once, unless the
 * Recorder was built with false; the test then takes the Callback from await and proceeds itself.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.opi.nl.payment.administration.OpiNlPaymentAdministrationDelegate;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;

/**
 * The app's delegate in the tests: records every callback by name, in order, and answers prompts
 * at once unless told not to.
 */
final class Recorder implements PaymentDelegate, OpiNlPaymentAdministrationDelegate<PaymentResult, PaymentResult> {

    /**
     * Names in arrival order. It is a copy-on-write list so the test can read it while callbacks
     * are still adding to it.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * One FIFO queue per call name, made on first use by either record or await, so a test may
     * start waiting before the callback arrives.
     */
    private final Map<String, BlockingQueue<Object>> values = new ConcurrentHashMap<>();
    private final boolean proceedAtOnce;

    Recorder(boolean proceedAtOnce) {
        this.proceedAtOnce = proceedAtOnce;
    }

    Recorder() {
        this(true);
    }

    @SuppressWarnings("unchecked")
    <T> T await(String call) throws InterruptedException {
        // Takes the oldest value not yet awaited, so a second await of one name returns the second
        // such callback. After 20 seconds poll gives null, which fails the assertion with every
        // call seen so far.
        Object value = queue(call).poll(20, TimeUnit.SECONDS);
        assertNotNull("no " + call + " in " + calls, value);
        // The cast is unchecked, so asking for the wrong T shows up as a ClassCastException where
        // the caller assigns the result.
        return (T) value;
    }

    private BlockingQueue<Object> queue(String call) {
        return values.computeIfAbsent(call, key -> new LinkedBlockingQueue<>());
    }

    /**
     * A null argument makes LinkedBlockingQueue.add throw, after the name is already in calls.
     */
    private void record(String call, Object value) {
        calls.add(call);
        queue(call).add(value);
    }

    private void prompt(String call, Callback callback) {
        // Recorded before proceeding, so the prompt's name comes ahead of any callbacks that
        // proceeding sets off on the same thread.
        record(call, callback);
        // When false, the flow stays waiting until the test gets this Callback through await and
        // calls proceed.
        if (proceedAtOnce) {
            callback.proceed();
        }
    }

    @Override public void askCustomerIdentification(Callback callback) { prompt("askCustomerIdentification", callback); }
    @Override public void askCustomerSignature(Callback callback) { prompt("askCustomerSignature", callback); }
    @Override public void askMerchantSignature(Callback callback) { prompt("askMerchantSignature", callback); }
    @Override public void onPaymentSuccess(PaymentResult result) { record("onPaymentSuccess", result); }
    @Override public void onPaymentError(PaymentResult result) { record("onPaymentError", result); }
    @Override public void onError(MAPIError error) { record("onError", error); }
    @Override public void showTerminalOutput(List<String> lines) { record("showTerminalOutput", lines); }
    /**
     * These two are recorded under the shorter names printMerchantReceipt and
     * printCustomerReceipt, which are the names a test must pass to await.
     */
    @Override public void printMerchantReceiptAndSignature(PaymentReceipt receipt) { record("printMerchantReceipt", receipt); }
    @Override public void printCustomerReceiptAndSignature(PaymentReceipt receipt) { record("printCustomerReceipt", receipt); }
    @Override public void printJournalReceipt(List<String> lines) { record("printJournalReceipt", lines); }
    @Override public void storeEJournal(String journal) { record("storeEJournal", journal); }
    @Override public void onPaymentAdministrationSuccess(PaymentAdministrationResult<PaymentResult> result) { record("onPaymentAdministrationSuccess", result); }
    @Override public void onPaymentAdministrationError(PaymentAdministrationResult<PaymentResult> result) { record("onPaymentAdministrationError", result); }
}
