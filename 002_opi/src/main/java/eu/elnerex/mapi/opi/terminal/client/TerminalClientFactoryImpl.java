/*
 * Builds Channel0TerminalClientImpl instances, filling in port 20002 and a
 * DefaultSocketFactoryImpl when not given.
 */
package eu.elnerex.mapi.opi.terminal.client;

public class TerminalClientFactoryImpl implements TerminalClientFactory {

    @Override
    public Channel0TerminalClientImpl host(final String ip) {
        // Each call returns a new, unconnected client; set its delegate before calling connect().
        return new Channel0TerminalClientImpl(ip, new DefaultSocketFactoryImpl());
    }

    @Override
    public Channel0TerminalClientImpl hostAndPort(final String ip, final int port) {
        return new Channel0TerminalClientImpl(ip, port, new DefaultSocketFactoryImpl());
    }

    @Override
    public Channel0TerminalClientImpl hostAndPort(final String ip, final int port, final SocketFactory socketFactory) {
        return new Channel0TerminalClientImpl(ip, port, socketFactory);
    }
}
