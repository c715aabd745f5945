// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.state_machines;

import eu.elnerex.opi.nl.xml.CardServiceRequest;
import eu.elnerex.opi.nl.xml.Request;

/**
 * Has the terminal print the last transaction's receipts again.
 */
public class TicketReprintOpiNlStateMachine extends OpiNlStateMachine {

    private TicketReprintOpiNlStateMachine(Builder builder) {
        super(builder);
    }

    @Override
    protected Request request(String workstationId) {
        return new CardServiceRequest("TicketReprint", requestId, workstationId, payment);
    }

    public static class Builder extends AdministrationFlowBuilder<Builder, TicketReprintOpiNlStateMachine> {

        @Override
        public TicketReprintOpiNlStateMachine build() {
            return new TicketReprintOpiNlStateMachine(this);
        }
    }
}
