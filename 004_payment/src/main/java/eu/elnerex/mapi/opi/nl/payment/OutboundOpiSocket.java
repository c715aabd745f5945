/*
 * Holds one outbound TCP connection to an external payment terminal and moves framed protocol
 * messages over it. connect opens the socket and keeps its streams. startListeningForMessages must
 * follow connect, since the reader thread decodes from the input stream that connect sets. write
 * frames outgoing bytes through the Coder, and the reader decodes incoming frames and hands each
 * one to the connection manager on the supplied executor. close interrupts the reader before
 * shutting the socket, so the read failure that follows is not reported as a lost connection.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.OpiConnectionManager;
import eu.elnerex.mapi.opi.OpiSocket;
import eu.elnerex.opi.nl.util.Coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

public class OutboundOpiSocket implements OpiSocket {
    private final ExternalTerminal terminal;
    private final Coder coder;
    private final ExecutorService executorService;
    private final OpiConnectionManager opiConnectionManager;
    private final ErrorDelegate delegate;
    /**
     * These four stay null until connect (socket and streams) and startListeningForMessages
     * (reader) have run.
     */
    private Socket channel0Socket;
    private OutputStream channel0OutputStream;
    private InputStream channel0InputStream;
    private Thread channel0TerminalMessageReader;

    private static final PaymentServiceHelper serviceHelper = new PaymentServiceHelper();

    public OutboundOpiSocket(
            final ErrorDelegate delegate,
            final ExternalTerminal terminal,
            final ExecutorService executorService,
            final Coder coder,
            final OpiConnectionManager opiConnectionManager
    ) {
        this.delegate = delegate;
        this.terminal = terminal;
        this.executorService = executorService;
        this.coder = coder;
        this.opiConnectionManager = opiConnectionManager;
    }

    @Override
    public void connect() throws IOException {
        this.channel0Socket = new Socket(terminal.ipAddress(), terminal.port());
        this.channel0OutputStream = channel0Socket.getOutputStream();
        this.channel0InputStream = channel0Socket.getInputStream();
    }

    @Override
    public void startListeningForMessages() {
        channel0TerminalMessageReader = createTerminalMessageReader();
        channel0TerminalMessageReader.start();
    }

    @Override
    public void write(byte[] message) throws IOException {
        // Wraps the message in the transport layer before sending
        channel0OutputStream.write(coder.encodeMessage(message));
        channel0OutputStream.flush();
    }

    @Override
    public void close() {
        if (channel0TerminalMessageReader != null) {
            // The interrupt flag must be set before the socket closes, because the reader's catch
            // block reads it to tell a deliberate shutdown from a dropped link.
            channel0TerminalMessageReader.interrupt();
        }

        serviceHelper.doClose(channel0Socket, channel0InputStream, channel0OutputStream);
    }

    private Thread createTerminalMessageReader() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // Each decoded message is passed on through the executor, so the reader
                        // goes straight back to reading instead of waiting for the connection
                        // manager.
                        final byte[] message = coder.decodeMessage(channel0InputStream);
                        executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                opiConnectionManager.newTerminalMessageArrived(message);
                            }
                        });
                    }
                } catch (RuntimeException e) {
                    // Ignore exception if connection closed deliberately
                    if (!Thread.currentThread().isInterrupted()) {
                        // On an unexpected failure the error delegate is told the connection is
                        // lost, and the manager's pending timers are cancelled.
                        delegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
                        opiConnectionManager.cancelAllTimers();
                    }
                }
            }
        }, "Channel 0 message reader");
    }
}
