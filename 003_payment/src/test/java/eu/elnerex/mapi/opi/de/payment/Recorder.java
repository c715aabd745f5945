/*
 * Plays the app for every OPI-DE delegate: each callback is stored with its argument under a fixed
 * name, and test threads block in await until a named callback arrives. Signature prompts are
 * answered on the spot, and a card read's success can trigger further work through afterCardRead.
 * All access to the event list goes through this object's monitor.
 */
package eu.elnerex.mapi.opi.de.payment;

import static org.junit.Assert.fail;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.de.payment.administration.cardreader.CardReaderResult;
import eu.elnerex.mapi.opi.de.payment.machine.CustomerSignatureCallback;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The app's side of every OPI-DE delegate: records each callback by name, in order, and signs at
 * once when asked. await waits (bounded) for a callback.
 */
class Recorder<T> implements PaymentDelegate, CardReadDelegate, CardReaderStatusDelegate, PaymentAdministrationDelegate<T, Void> {

    /**
     * The bytes handed back as the drawn signature, so tests can find them again in receipts.
     */
    static final byte[] SIGNATURE = {1, 2, 3};

    /**
     * Kept in arrival order and never cleared.
     */
    private final List<Map.Entry<String, Object>> events = new ArrayList<>();
    /** Called from the card read's onSuccess, where the app continues with paymentAfterCardRead. */
    Consumer<CardReadResult> afterCardRead = card -> { };

    /**
     * notifyAll wakes every waiter, since each may wait for a different name and rechecks the
     * whole list.
     */
    private synchronized void add(String name, Object value) {
        events.add(new SimpleEntry<>(name, value));
        notifyAll();
    }

    /** The value of the first callback with this name, waiting up to 15 s for it. */
    @SuppressWarnings("unchecked")
    synchronized <V> V await(String name) throws InterruptedException {
        // The deadline is fixed once, so unrelated wake-ups shorten the remaining wait rather than
        // restart it.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Scans from the start on each wake, so the first event of that name is returned even
            // if later ones arrive.
            for (Map.Entry<String, Object> e : events) {
                if (e.getKey().equals(name)) {
                    return (V) e.getValue();
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                // fail throws, so wait never gets a zero or negative timeout, which would mean
                // waiting forever or an exception.
                fail("no " + name + " callback; got " + names());
            }
            wait(left);
        }
    }

    synchronized List<String> names() {
        // Returns a copy, so callers may read it while callbacks keep arriving.
        return events.stream().map(Map.Entry::getKey).toList();
    }

    @Override public void showTerminalOutput(List<String> lines) { add("display", lines); }
    @Override public void printMerchantReceiptAndSignature(PaymentReceipt receipt) { add("merchant", receipt); }
    @Override public void printCustomerReceiptAndSignature(PaymentReceipt receipt) { add("customer", receipt); }
    @Override public void onError(MAPIError error) { add("error", error); }
    @Override public void onPaymentSuccess(PaymentResult result) { add("paymentSuccess", result); }
    @Override public void onPaymentError(PaymentResult result) { add("paymentError", result); }

    @Override public void drawCustomerSignature(CustomerSignatureCallback callback) {
        add("draw", callback);
        // Answers on the flow's own thread before returning, so the flow gets its signature
        // without any test action.
        callback.signature(SIGNATURE);
    }

    @Override public void askCustomerSignature(SignatureAsked signatureAsked) {
        add("ask", signatureAsked);
        signatureAsked.signatureAsked();
    }

    @Override public void onSuccess(CardReadResult result) {
        add("cardRead", result);
        // Recorded first, then handed on, so the card read is logged even if the follow-up work
        // throws.
        afterCardRead.accept(result);
    }

    @Override public void onFailure(ResultState state) { add("cardReadFailure", state); }
    @Override public void onSuccess(CardReaderResult result) { add("readerStatus", result); }
    @Override public void onFailure(CardReaderResult result) { add("readerStatusFailure", result); }
    @Override public void onPaymentAdministrationSuccess(PaymentAdministrationResult<T> result) { add("adminSuccess", result); }
    @Override public void onPaymentAdministrationError(PaymentAdministrationResult<Void> result) { add("adminError", result); }
}
