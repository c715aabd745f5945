// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.state_machine;

public interface StateMachine {

    /**
     * Starts the flow and returns at once; the flow goes on as messages arrive.
     */
    void start();
}
