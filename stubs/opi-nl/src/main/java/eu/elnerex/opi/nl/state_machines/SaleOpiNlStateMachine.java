// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.state_machines;

import eu.elnerex.opi.nl.xml.CardServiceRequest;
import eu.elnerex.opi.nl.xml.Request;

/**
 * A sale: CardPayment of the payment's amount.
 */
public class SaleOpiNlStateMachine extends OpiNlStateMachine {

    private SaleOpiNlStateMachine(Builder builder) {
        super(builder);
    }

    @Override
    protected Request request(String workstationId) {
        return new CardServiceRequest("CardPayment", requestId, workstationId, payment);
    }

    public static class Builder extends PaymentFlowBuilder<Builder, SaleOpiNlStateMachine> {

        @Override
        public SaleOpiNlStateMachine build() {
            return new SaleOpiNlStateMachine(this);
        }
    }
}
