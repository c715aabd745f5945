package eu.elnerex.mapi.opi;

import eu.elnerex.mapi.opi.terminal.client.Channel0Client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service for communicating with a terminal that forwards terminal events to registered delegates.
 */
public class OpiService implements Channel0Client.Delegate {

    private final Channel0Client terminalClient;
    private Thread receiverThread;
    /**
     * Copy-on-write lets delegates be added or removed while the reader thread iterates. Each
     * notification pass sees a snapshot of the list.
     */
    private final List<Channel0Client.Delegate> delegates = new CopyOnWriteArrayList<>();

    /**
     * Constructor.
     * 
     * @param terminalClient communication client for a specific terminal.
     */
    public OpiService(final Channel0Client terminalClient) {
        this.terminalClient = terminalClient;
        this.terminalClient.delegate(this);
    }

    /**
     * Writes a message to the terminal.
     * 
     * @param message message to be written.
     */
    public void send(final String message) {
        // The reader is running before the message is written, so a reply that arrives right after
        // the send already has a listener.
        this.startListeningForMessages();
        this.terminalClient.send(message);
    }

    /**
     * Returns whether the socket is connected.
     */
    public boolean isConnected(){
       return this.terminalClient.isConnected(); 
    }
    
    /**
     * Keeps listening to incoming messages from the terminal and propagates them to the registered delegates.
     * Required because terminals can spontaneously send us messages we might have to act upon.
     */
    private void startListeningForMessages() {
        // A new reader is started only when none exists, the last one ended, or it was
        // interrupted, so repeated sends share one reader.
        if (this.receiverThread == null || !receiverThread.isAlive() || receiverThread.isInterrupted()) {
            this.receiverThread = new Thread (new Runnable() {
                public void run() {
                    // Loops until interrupted. A null message is skipped rather than delivered.
                    while (!Thread.currentThread().isInterrupted()) {
                        final String message = terminalClient.waitForNextMessage();
                        if (message != null) {
                            notifyDelegates(message);
                        }
                    }
                }
            });
            // Named after the thread that triggered it, for example "Reader (main)".
            this.receiverThread.setName("Reader (" + Thread.currentThread().getName() + ")");
            this.receiverThread.start();
           
        }
    }

    /**
     * Connects to the terminal.
     */
    public void connect() {
       this.terminalClient.connect();
       // The interrupt ends the current reader once its wait returns, and the next send starts a
       // fresh one.
       if(this.receiverThread!=null && this.receiverThread.isAlive()) {
    	   this.receiverThread.interrupt();
       }
    }

    /**
     * Passes a received message to the registered delegates.
     * 
     * @param message message received from the terminal.
     */
    private void notifyDelegates(final String message) {
        // Delegates are called in registration order on the reader thread.
        for (final Channel0Client.Delegate delegate : this.delegates) {
            delegate.received(message);
        }
    }

    /**
     * Registers a delegate that gets notified of terminal events.
     * 
     * @param delegate delegate to be added.
     */
    public void addDelegate(final Channel0Client.Delegate delegate) {
        this.delegates.add(delegate);
    }

    /**
     * Removes a previously registered delegate.
     */
    public void removeDelegate(final Channel0Client.Delegate delegate) {
        this.delegates.remove(delegate);
    }

    /**
     * Disconnects from the terminal.
     */
    public void disconnect() {
    	// The reader is interrupted before the client disconnects, so its loop stops once the
    	// pending wait returns.
    	if(this.receiverThread!=null && this.receiverThread.isAlive()) {
     	   this.receiverThread.interrupt();
        }
        this.terminalClient.disconnect();
    }

    /**
     * Any new message from the terminal will be propagated here.
     */
    public void received(final String message) {
        for (final Channel0Client.Delegate delegate : this.delegates) {
            delegate.received(message);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void connectionFailed() {
        for (final Channel0Client.Delegate delegate : this.delegates) {
            delegate.connectionFailed();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void connectionLost() {
        for (final Channel0Client.Delegate delegate : this.delegates) {
            delegate.connectionLost();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void t2Timeout() {
        for (final Channel0Client.Delegate delegate : this.delegates) {
            delegate.t2Timeout();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void connected() {
        for (final Channel0Client.Delegate delegate : this.delegates) {
            delegate.connected();
        }
    }
}
