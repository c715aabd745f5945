package eu.elnerex.mapi.opi;

import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.terminal.client.SocketFactory;

/**
 * Two ways to obtain a service: forTerminalCached reuses one instance per terminal, while
 * forTerminal returns a new one on every call.
 */
public interface OpiServiceFactory {

    /**
     * Returns a cached {@link OpiService} instance for the given terminal.
     * 
     * @param terminal information about the terminal for which we need an {@link OpiService}.
     * @param socketFactory used for creating sockets to communicate with the terminal.
     * @return an {@link OpiService} instance for the given terminal.
     */
    public abstract OpiService forTerminalCached(final ExternalTerminal terminal, final SocketFactory socketFactory);

    /**
     * Returns an {@link OpiService} instance for the given terminal.
     * 
     * @param terminal information about the terminal for which we need an {@link OpiService}.
     * @param socketFactory used for creating sockets to communicate with the terminal.
     * @return an {@link OpiService} instance for the given terminal.
     */
    public abstract OpiService forTerminal(final ExternalTerminal terminal, final SocketFactory socketFactory);

}
