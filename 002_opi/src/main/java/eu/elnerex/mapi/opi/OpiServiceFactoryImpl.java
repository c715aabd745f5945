package eu.elnerex.mapi.opi;

import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.terminal.client.Channel0Client;
import eu.elnerex.mapi.opi.terminal.client.SocketFactory;
import eu.elnerex.mapi.opi.terminal.client.TerminalClientFactory;
import eu.elnerex.mapi.opi.terminal.client.TerminalClientFactoryImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpiServiceFactoryImpl implements OpiServiceFactory {

    /**
     * Static, so the cache is shared by every factory instance. Lookups rely on ExternalTerminal's
     * equals and hashCode.
     */
    private final static Map<ExternalTerminal, OpiService> instances = new ConcurrentHashMap<ExternalTerminal, OpiService>();
    private final TerminalClientFactory terminalClientFactory;

    public OpiServiceFactoryImpl() {
        this.terminalClientFactory = new TerminalClientFactoryImpl();
    }

    public OpiServiceFactoryImpl(final TerminalClientFactory terminalClientFactory) {
        this.terminalClientFactory = terminalClientFactory;
    }

    /**
     * Returns a cached {@link OpiService} instance for the given terminal.
     * 
     * @param terminal information about the terminal for which we need an {@link OpiService}.
     * @param socketFactory used for creating sockets to communicate with the terminal.
     * @return an {@link OpiService} instance for the given terminal.
     */
    public synchronized OpiService forTerminalCached(final ExternalTerminal terminal, final SocketFactory socketFactory) {
        final OpiService instance;
        // On a cache hit the socketFactory argument is not used, and the service keeps the client
        // it was first built with. Synchronized, so that concurrent first lookups share one service.
        if (instances.containsKey(terminal)) {
            instance = instances.get(terminal);
        } else {
            instance = this.forTerminal(terminal, socketFactory);
            instances.put(terminal, instance);
        }
        return instance;
    }

    /**
     * Returns an {@link OpiService} instance for the given terminal.
     * 
     * @param terminal information about the terminal for which we need an {@link OpiService}.
     * @param socketFactory used for creating sockets to communicate with the terminal.
     * @return an {@link OpiService} instance for the given terminal.
     */
    public OpiService forTerminal(final ExternalTerminal terminal, final SocketFactory socketFactory) {
        // Every call builds a new client and service from the terminal's IP address and port, so
        // callers get separate connection state.
        final Channel0Client channel0Client = this.terminalClientFactory.hostAndPort(terminal.ipAddress(),
                terminal.port(), socketFactory);

        return new OpiService(channel0Client);
    }

}
