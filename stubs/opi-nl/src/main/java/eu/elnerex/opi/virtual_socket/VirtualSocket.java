// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.virtual_socket;

/**
 * A state machine's end of a connection: what it writes goes to the write listener (the
 * connection manager), and what the connection manager hands in goes to the message listener (the
 * state machine).
 */
public class VirtualSocket<T> {

    private volatile OnWriteListener<T> onWriteListener;
    private volatile OnMessageListener<T> onMessageListener;

    public void onWriteListener(OnWriteListener<T> onWriteListener) {
        this.onWriteListener = onWriteListener;
    }

    public void onMessageListener(OnMessageListener<T> onMessageListener) {
        this.onMessageListener = onMessageListener;
    }

    public void write(T messageType, byte[] message) {
        OnWriteListener<T> listener = onWriteListener;
        if (listener != null) {
            listener.onWrite(messageType, message);
        }
    }

    public void newMessageAvailable(T messageType, byte[] message) {
        OnMessageListener<T> listener = onMessageListener;
        if (listener != null) {
            listener.onMessage(messageType, message);
        }
    }
}
