/*
 * Connects to a terminal over two channels: card service messages go out on an outbound socket
 * (channel 0), and all other messages are sent as replies on connections the terminal opens to a
 * local server socket (channel 1). Both sockets report incoming messages back to this manager,
 * which passes them on to its virtual sockets.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.OpiConnectionManager;
import eu.elnerex.mapi.opi.OpiSocket;
import eu.elnerex.opi.nl.util.OpiLengthCoder;
import eu.elnerex.opi.virtual_socket.OnWriteListener;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

class DualSocketTerminal extends AbstractConnectionManager implements Closeable, OpiConnectionManager {

  private final OpiSocket channel0Socket;
  private final OpiSocket channel1ServerSocket;

  DualSocketTerminal(OpiSocket channel0Socket, OpiSocket channel1ServerSocket) {
    this.channel0Socket = channel0Socket;
    this.channel1ServerSocket = channel1ServerSocket;
  }

  public DualSocketTerminal(ErrorDelegate errorDelegate, ExternalTerminal terminal, ExecutorService executorService) {
    this.channel0Socket = new OutboundOpiSocket(errorDelegate, terminal, executorService, new OpiLengthCoder(), this);
    // Channel 1 listens on the terminal's compatibility port; passing this makes both sockets feed
    // newTerminalMessageArrived.
    this.channel1ServerSocket = new InboundOpiSocket(errorDelegate, terminal.compatibilityPort(), executorService, new OpiLengthCoder(), this);
  }

  @Override
  public void connect() throws IOException {
    channel0Socket.connect();
    channel1ServerSocket.connect();
  }

  @Override
  public void startListeningForMessages() {
    channel0Socket.startListeningForMessages();
    channel1ServerSocket.startListeningForMessages();
  }

  @Override
  public void close() {
    super.close();
    serviceHelper.doClose(channel0Socket, channel1ServerSocket);
  }

  @Override
  protected void timeOut() {
    // After the timeout is reported, the whole connection is torn down, including both sockets.
    super.timeOut();
    close();
  }

  @Override
  protected OnWriteListener<Void> getOnWriteListener(long t2Timeout) {
    return new OnWriteListener<Void>() {
      @Override
      public void onWrite(Void messageType, byte[] message) {
        try {
          // The timer starts before writing, so an IllegalStateException from a duplicate timer
          // escapes before anything is sent; an IOException instead reports a lost connection and
          // closes.
          registerAndStartTimer(new String(message), t2Timeout);
          if (opiMessageAnalyzer.isCardServiceMessage(new String(message))) {
            channel0Socket.write(message);
          } else {
            channel1ServerSocket.write(message);
          }
        } catch (IOException e) {
          broadcastToDelegates(MAPIError.TERMINAL_CONNECTION_LOST);
          DualSocketTerminal.this.close();
        }
      }
    };
  }

}
