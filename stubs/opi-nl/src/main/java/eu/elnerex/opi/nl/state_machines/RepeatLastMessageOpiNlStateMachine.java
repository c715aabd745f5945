// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.state_machines;

import eu.elnerex.opi.nl.xml.CardServiceRequest;
import eu.elnerex.opi.nl.xml.Request;

/**
 * Asks the terminal for the result of its last transaction.
 */
public class RepeatLastMessageOpiNlStateMachine extends OpiNlStateMachine {

    private RepeatLastMessageOpiNlStateMachine(Builder builder) {
        super(builder);
    }

    @Override
    protected Request request(String workstationId) {
        return new CardServiceRequest("RepeatLastMessage", requestId, workstationId, payment);
    }

    public static class Builder extends AdministrationFlowBuilder<Builder, RepeatLastMessageOpiNlStateMachine> {

        @Override
        public RepeatLastMessageOpiNlStateMachine build() {
            return new RepeatLastMessageOpiNlStateMachine(this);
        }
    }
}
