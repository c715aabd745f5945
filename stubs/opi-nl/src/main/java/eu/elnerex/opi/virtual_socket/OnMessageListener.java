// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.virtual_socket;

/**
 * Receives every message that reaches a {@link VirtualSocket} from the terminal.
 */
public interface OnMessageListener<T> {

    void onMessage(T messageType, byte[] message);
}
