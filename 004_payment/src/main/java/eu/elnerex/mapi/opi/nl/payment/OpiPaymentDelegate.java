/*
 * Adapts the terminal protocol's Delegate callbacks for a sale, refund or void and forwards each
 * one to the client's PaymentDelegate. Every callback, including the identification and signature
 * requests, is wrapped in an Executable and handed to a CallbackExecutor owned by this adapter.
 * Protocol callbacks are wrapped in a CallbackWrapper so the client receives the core Callback
 * type. onResult splits outcomes into exactly two kinds: a Success state, or a payment error for
 * any other non-null state.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.impl.CallbackWrapper;
import eu.elnerex.mapi.core.machine.CallbackExecutor;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.opi.nl.domain.Callback;
import eu.elnerex.opi.nl.domain.Delegate;
import eu.elnerex.opi.nl.domain.Result;

import java.util.Collections;
import java.util.List;

public class OpiPaymentDelegate implements Delegate {
    private final PaymentDelegate paymentDelegate;
    private final CallbackExecutor callbackExecutor;

    public OpiPaymentDelegate(PaymentDelegate paymentDelegate) {
        // Each adapter gets its own executor, and every method below routes its forwarding through
        // it.
        this.callbackExecutor = new CallbackExecutor();
        this.paymentDelegate = paymentDelegate;
    }

    @Override
    public void showOnCashierDisplay(final String line) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                // A single display line goes out as a one-element list, because the client's
                // output call takes a list.
                paymentDelegate.showTerminalOutput(Collections.singletonList(line));
            }
        });
    }

    @Override
    public void printMerchantReceipt(final List<String> lines) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                PaymentReceipt paymentReceipt = new PaymentReceipt(lines);
                paymentDelegate.printMerchantReceiptAndSignature(paymentReceipt);
            }
        });
    }

    @Override
    public void printCustomerReceipt(final List<String> lines, final boolean signatureRequired) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                // Customer and merchant receipts both become PaymentReceipt objects, while journal
                // lines are passed on as a raw list.
                PaymentReceipt paymentReceipt = new PaymentReceipt(lines);
                paymentDelegate.printCustomerReceiptAndSignature(paymentReceipt);
            }
        });
    }

    @Override
    public void printJournalReceipt(final List<String> lines) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                paymentDelegate.printJournalReceipt(lines);
            }
        });
    }

    @Override
    public void storeEJournal(final String eJournal) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                paymentDelegate.storeEJournal(eJournal);
            }
        });
    }

    @Override
    public void askCustomerIdentification(final Callback callback) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                // CallbackWrapper adapts the protocol callback to the core Callback type that
                // PaymentDelegate declares; the two signature requests below use the same
                // wrapping.
                paymentDelegate.askCustomerIdentification(new CallbackWrapper(callback));
            }
        });
    }

    @Override
    public void askCustomerSignature(final Callback callback) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                paymentDelegate.askCustomerSignature(new CallbackWrapper(callback));
            }
        });
    }

    @Override
    public void askMerchantSignature(final Callback callback) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                paymentDelegate.askMerchantSignature(new CallbackWrapper(callback));
            }
        });
    }

    @Override
    public void onResult(final Result result) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                // A null result or a null state produces no callback to the client.
                if (result != null && result.state() != null) {
                    // After trimming and ignoring case, only "Success" counts as success;
                    // "failure", "aborted" or any other text goes to onPaymentError.
                    if ("Success".equalsIgnoreCase(result.state().trim())) {
                        // Both branches wrap the full protocol result, so the client gets the same
                        // data either way; only the success flag and the callback differ.
                        PaymentResult successfulResult = PaymentResult.success(new ConvertibleResultWrapper(result));
                        paymentDelegate.onPaymentSuccess(successfulResult);
                    } else {
                        PaymentResult failedResult = PaymentResult.failure(new ConvertibleResultWrapper(result));
                        paymentDelegate.onPaymentError(failedResult);
                    }
                }
            }
        });
    }
}
