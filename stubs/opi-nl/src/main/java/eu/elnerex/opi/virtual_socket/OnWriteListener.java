// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.virtual_socket;

/**
 * Receives every message that a state machine writes to its {@link VirtualSocket}.
 */
public interface OnWriteListener<T> {

    void onWrite(T messageType, byte[] message);
}
