/*
 * Abstract base for administration state machines. It adds to OpiOutputStateMachine a way to
 * report a successful PaymentAdministrationResult of type R to a delegate bound to result type R
 * and failure type F.
 */
package eu.elnerex.mapi.opi.de.payment.administration;

import eu.elnerex.mapi.core.machine.CallbackExecutor;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.serializers.Serializer;
import eu.elnerex.mapi.opi.OpiService;
import eu.elnerex.mapi.opi.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.de.payment.OpiOutputStateMachine;

public abstract class PaymentAdministrationStateMachine<S, D extends PaymentAdministrationDelegate<R, F>, R, F> extends OpiOutputStateMachine<S, D> {

    public PaymentAdministrationStateMachine(Serializer serializer, OpiService opiService) {
        super(serializer, opiService);
    }

    /**
     * The delegate is not called directly. The call is wrapped in an Executable and handed to the
     * inherited callbackExecutor, which decides when and on which thread
     * onPaymentAdministrationSuccess runs.
     */
    protected void successCallback(final PaymentAdministrationResult<R> successResult) {

        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.onPaymentAdministrationSuccess(successResult);
            }
        });
    }

}
