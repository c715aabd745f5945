package eu.elnerex.mapi.core;

/**
 * Handed to the app when a flow waits for it; the app calls proceed() to let the flow go on.
 */
public interface Callback {

    void proceed();
}
