// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.state_machines;

import eu.elnerex.opi.nl.xml.CardServiceRequest;
import eu.elnerex.opi.nl.xml.Request;

/**
 * Aborts the card transaction that the terminal is running.
 */
public class AbortStateMachine extends OpiNlStateMachine {

    private AbortStateMachine(Builder builder) {
        super(builder);
    }

    @Override
    protected Request request(String workstationId) {
        return new CardServiceRequest("AbortRequest", requestId, workstationId, payment);
    }

    public static class Builder extends AdministrationFlowBuilder<Builder, AbortStateMachine> {

        @Override
        public AbortStateMachine build() {
            return new AbortStateMachine(this);
        }
    }
}
