package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.terminal.ExternalTerminal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A terminal that a test plays message by message, for the answers the stand-in never gives: one
 * POS connection, each message framed by its 4-byte length.
 */
final class ScriptedTerminal implements AutoCloseable {

    static final String NAMESPACE = " xmlns=\"http://www.nrf-arts.org/IXRetail/namespace\"";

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
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] message = new byte[in.readInt()];
        in.readFully(message);
        return new String(message, StandardCharsets.UTF_8);
    }

    void send(String xml) throws IOException {
        byte[] message = xml.getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(message.length);
        out.write(message);
        out.flush();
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
