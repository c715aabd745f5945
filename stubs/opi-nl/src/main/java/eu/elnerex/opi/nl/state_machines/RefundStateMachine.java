// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.state_machines;

import eu.elnerex.opi.nl.xml.CardServiceRequest;
import eu.elnerex.opi.nl.xml.Request;

/**
 * A refund: PaymentRefund of the payment's amount.
 */
public class RefundStateMachine extends OpiNlStateMachine {

    private RefundStateMachine(Builder builder) {
        super(builder);
    }

    @Override
    protected Request request(String workstationId) {
        return new CardServiceRequest("PaymentRefund", requestId, workstationId, payment);
    }

    public static class Builder extends PaymentFlowBuilder<Builder, RefundStateMachine> {

        @Override
        public RefundStateMachine build() {
            return new RefundStateMachine(this);
        }
    }
}
