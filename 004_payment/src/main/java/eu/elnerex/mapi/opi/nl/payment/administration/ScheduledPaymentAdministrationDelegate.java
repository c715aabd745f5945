/*
 * Wraps another payment administration delegate so that its callbacks are not called directly by
 * the caller. Each method wraps its call to the inner delegate in a CallbackExecutor.Executable
 * and gives that to this object's executor, which decides when and where the call runs. Arguments
 * reach the inner delegate unchanged, and no method returns a value, so callers cannot tell when
 * the forwarded call has run.
 */
package eu.elnerex.mapi.opi.nl.payment.administration;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.machine.CallbackExecutor;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;

import java.util.List;

/**
 * T is the success result type and F the failure result type; both pass straight through to the
 * wrapped delegate.
 */
public class ScheduledPaymentAdministrationDelegate<T, F> implements OpiNlPaymentAdministrationDelegate<T, F> {

    /**
     * Each wrapper creates its own executor, so two wrappers never share one.
     */
    private final CallbackExecutor callbackExecutor = new CallbackExecutor();
    private final OpiNlPaymentAdministrationDelegate<T, F> paymentAdministrationDelegate;

    public ScheduledPaymentAdministrationDelegate(OpiNlPaymentAdministrationDelegate<T, F> paymentAdministrationDelegate) {
        this.paymentAdministrationDelegate = paymentAdministrationDelegate;
    }

    @Override
    public void onPaymentAdministrationSuccess(final PaymentAdministrationResult<T> result) {
        // The parameter is final because the anonymous Executable captures it; the same object
        // reference is forwarded, not a copy.
        callbackExecutor.execute(new CallbackExecutor.Executable() {

            @Override
            public void execute() {
                paymentAdministrationDelegate.onPaymentAdministrationSuccess(result);
            }
        });
    }

    @Override
    public void onPaymentAdministrationError(final PaymentAdministrationResult<F> result) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {

            @Override
            public void execute() {
                paymentAdministrationDelegate.onPaymentAdministrationError(result);
            }
        });
    }

    @Override
    public void onError(final MAPIError error) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {

            @Override
            public void execute() {
                paymentAdministrationDelegate.onError(error);
            }
        });
    }

    @Override
    public void showTerminalOutput(final List<String> lines) {
        // The list is passed by reference, so if the caller changes it before the executable runs,
        // the inner delegate sees those changes.
        callbackExecutor.execute(new CallbackExecutor.Executable() {

            @Override
            public void execute() {
                paymentAdministrationDelegate.showTerminalOutput(lines);
            }
        });

    }

    @Override
    public void printMerchantReceiptAndSignature(final PaymentReceipt paymentReceipt) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {

            @Override
            public void execute() {
                paymentAdministrationDelegate.printMerchantReceiptAndSignature(paymentReceipt);
            }
        });
    }

    @Override
    public void printCustomerReceiptAndSignature(final PaymentReceipt paymentReceipt) {
        callbackExecutor.execute(new CallbackExecutor.Executable() {

            @Override
            public void execute() {
                paymentAdministrationDelegate.printCustomerReceiptAndSignature(paymentReceipt);
            }
        });
    }

    @Override
    public void printJournalReceipt(final List<String> receipt) {
        // The journal receipt lines go on as one list and are not split into separate calls.
        callbackExecutor.execute(new CallbackExecutor.Executable() {

            @Override
            public void execute() {
                paymentAdministrationDelegate.printJournalReceipt(receipt);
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
}
