/*
 * Decorates a PaymentDelegate so that every callback is wrapped in a CallbackExecutor.Executable
 * and given to this wrapper's own CallbackExecutor, instead of calling the wrapped delegate
 * directly. Each method only captures its arguments and forwards the same call with the same
 * values. When, and on which thread, the wrapped delegate runs is therefore decided by
 * CallbackExecutor, not by the caller.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.machine.CallbackExecutor;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;

import java.util.List;

public class ScheduledPaymentDelegate implements PaymentDelegate {

    /**
     * Created in the constructor, one per wrapper, and never exposed, so only this class submits
     * work to it.
     */
    private final CallbackExecutor callbackExecutor;
    /**
     * Receives every forwarded call; it is not checked for null here.
     */
    private final PaymentDelegate paymentDelegate;

    public ScheduledPaymentDelegate(PaymentDelegate paymentDelegate) {
        this.callbackExecutor = new CallbackExecutor();
        this.paymentDelegate = paymentDelegate;
    }

    @Override
    public void askCustomerIdentification(final Callback callback) {
        // The callback is captured, not invoked, and reaches the wrapped delegate unchanged.
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                paymentDelegate.askCustomerIdentification(callback);
            }
        });
    }

    @Override
    public void askCustomerSignature(final Callback callback) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                paymentDelegate.askCustomerSignature(callback);
            }
        });
    }

    @Override
    public void askMerchantSignature(final Callback callback) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                paymentDelegate.askMerchantSignature(callback);
            }
        });
    }

    @Override
    public void onPaymentSuccess(final PaymentResult result) {
        // The result object itself is handed on, not a copy, so the wrapped delegate sees whatever
        // state it has when the executable runs.
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                paymentDelegate.onPaymentSuccess(result);
            }
        });
    }

    @Override
    public void onPaymentError(final PaymentResult result) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                paymentDelegate.onPaymentError(result);
            }
        });
    }

    @Override
    public void onError(final MAPIError error) {
        // Errors take the same route as every other callback, so they keep their place among the
        // calls submitted before them.
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                paymentDelegate.onError(error);
            }
        });
    }

    @Override
    public void showTerminalOutput(final List<String> lines) {
        // The same list object is passed on, not a copy, so changes the caller makes to it can
        // still be seen when the executable runs.
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                paymentDelegate.showTerminalOutput(lines);
            }
        });
    }

    @Override
    public void printMerchantReceiptAndSignature(final PaymentReceipt paymentReceipt) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                paymentDelegate.printMerchantReceiptAndSignature(paymentReceipt);
            }
        });
    }

    @Override
    public void printCustomerReceiptAndSignature(final PaymentReceipt paymentReceipt) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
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
    public void storeEJournal(final String journal) {
        // The journal string is forwarded as is; the wrapper adds no handling of its own.
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                paymentDelegate.storeEJournal(journal);
            }
        });
    }

}
