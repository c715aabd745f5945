// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.state_machines;

import eu.elnerex.opi.nl.xml.ServiceRequest;
import eu.elnerex.opi.nl.xml.Request;

/**
 * Asks the terminal for its status (a Login).
 */
public class StatusStateMachine extends OpiNlStateMachine {

    private StatusStateMachine(Builder builder) {
        super(builder);
    }

    @Override
    protected Request request(String workstationId) {
        return new ServiceRequest("Login", requestId, workstationId);
    }

    public static class Builder extends AdministrationFlowBuilder<Builder, StatusStateMachine> {

        @Override
        public StatusStateMachine build() {
            return new StatusStateMachine(this);
        }
    }
}
