// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.state_machines;

import eu.elnerex.opi.nl.xml.CardServiceRequest;
import eu.elnerex.opi.nl.xml.Request;

/**
 * A void: PaymentReversal of the transaction whose STAN is the payment's transaction id.
 */
public class ReversalStateMachine extends OpiNlStateMachine {

    private ReversalStateMachine(Builder builder) {
        super(builder);
    }

    @Override
    protected Request request(String workstationId) {
        return new CardServiceRequest("PaymentReversal", requestId, workstationId, payment);
    }

    public static class Builder extends PaymentFlowBuilder<Builder, ReversalStateMachine> {

        @Override
        public ReversalStateMachine build() {
            return new ReversalStateMachine(this);
        }
    }
}
