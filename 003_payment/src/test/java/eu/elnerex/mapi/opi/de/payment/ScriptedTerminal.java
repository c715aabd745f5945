package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.opi.nl.util.OpiLengthCoder;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A terminal that a test plays message by message, for the answers the stand-in never gives: one
 * POS connection, each message framed by its 4-byte length as OpiLengthCoder frames it.
 */
final class ScriptedTerminal implements AutoCloseable {

    static final String NAMESPACE = " xmlns=\"http://www.nrf-arts.org/IXRetail/namespace\"";

    private final OpiLengthCoder coder = new OpiLengthCoder();
    private final ServerSocket server = new ServerSocket(0);
    private Socket socket;

    ScriptedTerminal() throws IOException {
    }

    ExternalTerminal terminal() {
        return ExternalTerminal.newBuilder().ipAddress("127.0.0.1").port(server.getLocalPort()).build();
    }

    /** Waits for the POS's next message; the first call takes its connection. */
    String read() throws IOException {
        if (socket == null) {
            socket = server.accept();
        }
        return new String(coder.decodeMessage(socket.getInputStream()), StandardCharsets.UTF_8);
    }

    void send(String xml) throws IOException {
        socket.getOutputStream().write(coder.encodeMessage(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Drops the connection with a reset, as a terminal that is switched off. */
    void reset() throws IOException {
        socket.setSoLinger(true, 0);
        socket.close();
    }

    static String requestId(String message) {
        Matcher id = Pattern.compile("RequestID=\"([^\"]*)\"").matcher(message);
        if (!id.find()) {
            throw new AssertionError("no RequestID in " + message);
        }
        return id.group(1);
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        server.close();
    }
}
