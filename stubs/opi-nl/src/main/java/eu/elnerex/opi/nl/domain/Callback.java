// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.domain;

/**
 * Handed to the app's Delegate by a flow that waits for it; execute() lets the flow go on.
 */
public interface Callback {

    void execute();
}
