// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.state_machines;

import eu.elnerex.opi.nl.xml.ServiceRequest;
import eu.elnerex.opi.nl.xml.Request;

/**
 * Has the terminal show its start menu.
 */
public class StartMenuStateMachine extends OpiNlStateMachine {

    private StartMenuStateMachine(Builder builder) {
        super(builder);
    }

    @Override
    protected Request request(String workstationId) {
        return new ServiceRequest("MenuAccess", requestId, workstationId);
    }

    public static class Builder extends AdministrationFlowBuilder<Builder, StartMenuStateMachine> {

        @Override
        public StartMenuStateMachine build() {
            return new StartMenuStateMachine(this);
        }
    }
}
