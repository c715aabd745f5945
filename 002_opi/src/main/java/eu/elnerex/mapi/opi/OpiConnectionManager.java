/*
 * Declares the lifecycle of a terminal connection: connecting, listening, creating virtual sockets
 * with or without a timeout, handing in raw incoming messages, and cancelling timers.
 */
package eu.elnerex.mapi.opi;

import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.opi.virtual_socket.VirtualSocket;

import java.io.Closeable;
import java.io.IOException;

public interface OpiConnectionManager extends Closeable {
    void connect() throws IOException;

    void startListeningForMessages();

    VirtualSocket<Void> createVirtualSocket(final ErrorDelegate errorDelegate, final long timeoutTime);

    VirtualSocket<Void> createVirtualSocket(final ErrorDelegate errorDelegate);

    /**
     * Redeclared without IOException, so callers need no try/catch, unlike Closeable.close.
     */
    void close();

    void newTerminalMessageArrived(byte[] newTerminalMessage);

    void cancelAllTimers();
}
