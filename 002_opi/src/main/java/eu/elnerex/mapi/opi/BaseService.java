package eu.elnerex.mapi.opi;

import eu.elnerex.mapi.core.serializers.Serializer;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.terminal.client.Channel0Client;
import eu.elnerex.mapi.opi.terminal.client.DefaultSocketFactoryImpl;
import eu.elnerex.mapi.opi.terminal.client.SocketFactory;
import eu.elnerex.mapi.opi.terminal.client.TerminalClientFactory;
import eu.elnerex.mapi.opi.terminal.client.TerminalClientFactoryImpl;

/**
 * Base class for services working with the terminal.
 */
public abstract class BaseService {

    /**
     * Used for serialization of messages to the terminal.
     */
    protected final Serializer serializer;

    /**
     * Used for creating socket connections to the terminal.
     */
    protected final SocketFactory socketFactory;

    /**
     * Used for creating {@link Channel0Client} instances required for connecting and communicating with the terminal.
     */
    private final TerminalClientFactory terminalClientFactory;

    /**
     * Constructor.
     * 
     * @param serializer Used for serialization of messages to the terminal.
     */
    public BaseService(final Serializer serializer) {
        // Uses the default socket and client factories; subclasses that need their own pass them
        // to the protected constructor instead.
        this(serializer, new DefaultSocketFactoryImpl(), new TerminalClientFactoryImpl());
    }

    /**
     * Constructor allowing to specify serializer, externally created socket factory and terminal client factory.
     * 
     * @param serializer Used for serialization of messages to the terminal.
     * @param socketFactory Used for creating sockets to communicate with the terminal.
     * @param terminalClientFactory Used for creating clients to communicate with the terminal.
     */
    protected BaseService(final Serializer serializer, final SocketFactory socketFactory,
                          final TerminalClientFactory terminalClientFactory) {
        // All three collaborators are final, so they are fixed once the service is built.
        this.serializer = serializer;
        this.socketFactory = socketFactory;
        this.terminalClientFactory = terminalClientFactory;
    }

    /**
     * Converts a {@link ExternalTerminal} instance to a {@link Channel0Client}.
     * 
     * @param terminal Information about the terminal.
     * @return a Client that can be used for communication with the terminal.
     */
    protected Channel0Client toTerminalClient(final ExternalTerminal terminal, final Serializer serializer) {
        return this.terminalClientFactory.hostAndPort(terminal.ipAddress(), terminal.port());
    }

    /**
     * Runs the given {@link Runnable} in a new {@link Thread}.
     * 
     * @param runnable to be ran in a new {@link Thread}.
     * @param name Name of the new thread.
     */
    protected void run(final Runnable runnable, final String name) {
        // The thread is started and not joined, so this returns before the runnable finishes, and
        // anything it throws stays on that thread.
        Thread t = new Thread(runnable);
        // For example, the name "payment" gives a thread called "[Thread: payment]".
        t.setName(String.format("[Thread: %s]", name));
        t.start();
    }
}
