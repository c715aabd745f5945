package eu.elnerex.mapi.opi.terminal.client;

/**
 * Creates channel0 clients. Without a port, the implementation's default port is used.
 */
public interface TerminalClientFactory {

    Channel0Client host(String host);

    Channel0Client hostAndPort(String host, int port);

    /**
     * @param host the host where to connect
     * @param port an integer number that specifies the port to connect
     * @param socketFactory an instance of a SocketFactory that returns the Socket
     * @return a Channel0Client instance.
     */
    Channel0Client hostAndPort(final String host, final int port, final SocketFactory socketFactory);
}
