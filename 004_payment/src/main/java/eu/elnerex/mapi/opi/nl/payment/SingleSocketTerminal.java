/*
 * Connection manager that talks to the terminal over one OPI socket, channel 0, which it uses for
 * connecting, listening and writing. Outgoing messages pass through the write listener, which
 * starts the reply timer before sending. A timeout, a failed write or an explicit close all end by
 * closing that socket.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.OpiConnectionManager;
import eu.elnerex.mapi.opi.OpiSocket;
import eu.elnerex.opi.nl.util.Coder;
import eu.elnerex.opi.virtual_socket.OnWriteListener;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

class SingleSocketTerminal extends AbstractConnectionManager implements Closeable, OpiConnectionManager {

    private final OpiSocket channel0Socket;

    /**
     * Takes a ready socket instead of building one from a terminal and coder.
     */
    SingleSocketTerminal(OpiSocket channel0Socket) {
        this.channel0Socket = channel0Socket;
    }

    public SingleSocketTerminal(ErrorDelegate errorDelegate,
            ExternalTerminal terminal,
            ExecutorService executorService,
            Coder coder) {
        // This manager is passed to the socket while its own construction is still running.
        this.channel0Socket = new OutboundOpiSocket(errorDelegate, terminal, executorService, coder, this);
    }

    @Override
    public void connect() throws IOException {
        channel0Socket.connect();
    }

    @Override
    public void startListeningForMessages() {
        channel0Socket.startListeningForMessages();
    }

    @Override
    public void close() {
        // The superclass is closed first, then the socket. doClose logs a failing socket close
        // rather than throwing it.
        super.close();
        serviceHelper.doClose(channel0Socket);
    }

    @Override
    protected void timeOut() {
        // A timeout also closes the socket, so the channel is not kept after a missed reply.
        super.timeOut();
        close();
    }

    @Override
    protected OnWriteListener<Void> getOnWriteListener(final long t2Timeout) {
        return new OnWriteListener<Void>() {
            @Override
            public void onWrite(Void messageType, byte[] message) {
                try {
                    // The timer is registered with the message text before writing, so time spent
                    // in the write counts against t2Timeout. new String decodes the bytes with the
                    // platform default charset.
                    registerAndStartTimer(new String(message), t2Timeout);
                    channel0Socket.write(message);
                } catch (IOException e) {
                    // A failed write is reported as TERMINAL_CONNECTION_LOST and this manager is
                    // closed.
                    broadcastToDelegates(MAPIError.TERMINAL_CONNECTION_LOST);
                    SingleSocketTerminal.this.close();
                }
            }
        };
    }

}
