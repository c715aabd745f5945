/*
 * Adapts the terminal protocol's Delegate callbacks for a payment administration flow and forwards
 * them to an OpiNlPaymentAdministrationDelegate. Display, print and e-journal calls are wrapped in
 * Executables and handed to a CallbackExecutor this adapter owns. Result handling goes through the
 * same executor. The three ask methods run the protocol's callback at once, so the client is never
 * asked for identification or signatures during administration. onResult turns the result's state
 * text into a success, a failure or a connection-lost error for the client.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.machine.CallbackExecutor;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.nl.payment.administration.OpiNlPaymentAdministrationDelegate;
import eu.elnerex.opi.nl.domain.Callback;
import eu.elnerex.opi.nl.domain.Delegate;
import eu.elnerex.opi.nl.domain.Result;

import java.util.Collections;
import java.util.List;

public class OpiPaymentAdministrationDelegate<T, F> implements Delegate {

    /**
     * Receives every forwarded call. T types the success results built in onResult and F types the
     * failure results.
     */
    private final OpiNlPaymentAdministrationDelegate<T, F> paymentAdministrationDelegate;
    /**
     * Each adapter makes its own executor in the constructor. Every forwarding method below except
     * the three ask methods goes through it.
     */
    private final CallbackExecutor callbackExecutor;

    public OpiPaymentAdministrationDelegate(
            OpiNlPaymentAdministrationDelegate<T, F> paymentAdministrationDelegate) {
        this.callbackExecutor = new CallbackExecutor();
        this.paymentAdministrationDelegate = paymentAdministrationDelegate;
    }

    @Override
    public void showOnCashierDisplay(final String line) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                // The single display line is sent as a one-element list, because the client's
                // terminal output call takes a list.
                paymentAdministrationDelegate.showTerminalOutput(Collections.singletonList(line));
            }
        });
    }

    @Override
    public void printMerchantReceipt(final List<String> lines) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                // The lines are wrapped in a PaymentReceipt because the client's print call takes
                // a receipt, not raw lines.
                paymentAdministrationDelegate.printMerchantReceiptAndSignature(new PaymentReceipt(lines));
            }
        });
    }

    @Override
    public void printCustomerReceipt(final List<String> lines, final boolean customerSignatureRequired) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                PaymentReceipt paymentReceipt = new PaymentReceipt(lines);
                paymentAdministrationDelegate.printCustomerReceiptAndSignature(paymentReceipt);
            }
        });
    }

    @Override
    public void printJournalReceipt(final List<String> lines) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                // Journal lines pass through as the raw list, unlike the merchant and customer
                // receipts.
                paymentAdministrationDelegate.printJournalReceipt(lines);
            }
        });
    }

    @Override
    public void storeEJournal(final String eJournal) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                paymentAdministrationDelegate.storeEJournal(eJournal);
            }
        });
    }

    @Override
    public void askCustomerIdentification(final Callback callback) {
        // Continues the protocol flow straight away, without prompting the client and without
        // going through the executor; the customer signature and merchant signature requests below
        // do the same.
        callback.execute();
    }

    @Override
    public void askCustomerSignature(final Callback callback) {
        callback.execute();
    }

    @Override
    public void askMerchantSignature(final Callback callback) {
        callback.execute();
    }

    @Override
    public void onResult(final Result result) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                // A null result, or one with no state, is dropped, and the client receives no
                // callback at all.
                if (result != null && result.state() != null) {
                    // State matching trims and ignores case, so " SUCCESS " takes this branch and
                    // "Failure" takes the failure branch below.
                    if ("Success".equalsIgnoreCase(result.state().trim())) {
                        // A success that carries a last payment result reports that payment. Any
                        // other success, with or without a reconciliation, reports its state.
                        if (result.lastPaymentResult() != null) {
                            // The raw cast lets the success built around a wrapped PaymentResult
                            // be assigned as PaymentAdministrationResult<T>, an unchecked
                            // conversion.
                            PaymentAdministrationResult<T> successfulResult = (PaymentAdministrationResult)
                                    PaymentAdministrationResult.success(
                                            PaymentResult.success(new ConvertibleResultWrapper(
                                                    result.lastPaymentResult()))
                                    );

                            paymentAdministrationDelegate.onPaymentAdministrationSuccess(successfulResult);
                        } else {
                            // ResultState.from receives the untrimmed state string, not the
                            // trimmed text used for matching.
                            PaymentAdministrationResult<T> successfulResult = PaymentAdministrationResult.success(ResultState.from(result.state()));
                            paymentAdministrationDelegate.onPaymentAdministrationSuccess(successfulResult);

                        }
                    } else if ("failure".equalsIgnoreCase(result.state().trim())) {
                        // The whole result is wrapped for the failure report, not only its last
                        // payment.
                        PaymentAdministrationResult<F> failedResult = PaymentAdministrationResult.failure(new ConvertibleResultWrapper(result));
                        paymentAdministrationDelegate.onPaymentAdministrationError(failedResult);
                    } else {
                        // Any other state text, for example "Aborted", is reported as a lost
                        // terminal connection rather than as a failure result.
                        paymentAdministrationDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
                    }
                }
            }
        });
    }

}
