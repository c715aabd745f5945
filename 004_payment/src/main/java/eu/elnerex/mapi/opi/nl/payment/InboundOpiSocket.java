/*
 * Runs the channel 1 server side: a reader thread accepts terminal connections, queues each
 * connection's streams, and hands the decoding of its request to the executor, which passes the
 * message to the connection manager. write then answers the oldest queued connection and closes
 * it, so replies pair with connections in accept order. connect must run before
 * startListeningForMessages, because the reader uses the server socket that connect creates.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.opi.OpiConnectionManager;
import eu.elnerex.mapi.opi.OpiSocket;
import eu.elnerex.opi.nl.util.Coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

public class InboundOpiSocket implements OpiSocket {

  private final PaymentServiceHelper serviceHelper = new PaymentServiceHelper();

  private final ExecutorService executorService;
  private final ErrorDelegate paymentDelegate;
  private final Coder coder;
  private final int port;
  private final OpiConnectionManager opiConnectionManager;
  /**
   * Holds at most 10 connections awaiting a reply; an eleventh makes add throw
   * IllegalStateException, which the reader treats as a failure and closes everything.
   */
  private final Queue<ConnectionInformation> connectionQueue = new ArrayBlockingQueue<>(10);

  private ServerSocket channel1ServerSocket;
  private Thread channel1TerminalMessageReader;

  public InboundOpiSocket(ErrorDelegate paymentDelegate,
                          int port,
                          ExecutorService executorService,
                          Coder coder,
                          OpiConnectionManager opiConnectionManager) {
    this.coder = coder;
    this.executorService = executorService;
    this.paymentDelegate = paymentDelegate;
    this.port = port;
    this.opiConnectionManager = opiConnectionManager;
  }

  @Override
  public void connect() throws IOException {
    channel1ServerSocket = new ServerSocket(port);
  }

  @Override
  public void startListeningForMessages() {
    // Blocks the caller until the reader thread is about to accept its first connection; an
    // interrupt while waiting is rethrown as RuntimeException.
    CountDownLatch listenerHasStarted = new CountDownLatch(1);
    channel1TerminalMessageReader = createTerminalMessageReader(listenerHasStarted);
    channel1TerminalMessageReader.start();
    try {
      listenerHasStarted.await();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void write(byte[] message) throws IOException {
    // Throws NoSuchElementException when no terminal connection is waiting for a reply.
    ConnectionInformation connectionInformation = connectionQueue.remove();
    if (connectionInformation.channel1InputStream != null) {
      connectionInformation.channel1OutputStream.write(coder.encodeMessage(message));
      connectionInformation.channel1OutputStream.flush();
      // The reply ends this request's connection; closing the stream closes its socket.
      connectionInformation.channel1OutputStream.close();
    } else {
      MPALogging.log("Failed to send message to terminal using channel 1: no OutputStream available");
      paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
    }
  }

  @Override
  public void close() {
    // Interrupting alone does not unblock accept; closing the server socket does, and the reader
    // then leaves through its SocketException branch.
    channel1TerminalMessageReader.interrupt();
    serviceHelper.doClose(channel1ServerSocket);
    // Connections still waiting for a reply are closed as well.
    ConnectionInformation waiting;
    while ((waiting = connectionQueue.poll()) != null) {
      serviceHelper.doClose(waiting.channel1OutputStream);
    }
  }

  private Thread createTerminalMessageReader(CountDownLatch listenerHasStarted) {
    return new Thread(new Runnable() {
      @Override
      public void run() {
        boolean continueListening = true;
        while (!Thread.currentThread().isInterrupted() && continueListening) {
          try {
            MPALogging.log("Waiting for channel 1 terminal connection");
            // Only the first countdown matters; later passes leave the latch at zero.
            listenerHasStarted.countDown();
            Socket deviceRequestSocket = channel1ServerSocket.accept();
            MPALogging.log("Channel 1: terminal connected");
            final OutputStream channel1OutputStream = deviceRequestSocket.getOutputStream();
            final InputStream channel1InputStream = deviceRequestSocket.getInputStream();
            // The connection is queued before its request is decoded, so its reply slot exists by
            // the time the manager sees the message.
            connectionQueue.add(new ConnectionInformation(channel1InputStream, channel1OutputStream));
            executorService.execute(new Runnable() {
              @Override
              public void run() {
                // Decoding runs on the executor so the loop can return to accept right away.
                byte[] message = coder.decodeMessage(channel1InputStream);
                opiConnectionManager.newTerminalMessageArrived(message);
              }
            });
          } catch (SocketException e) {
            // A closed server socket lands here and ends the loop without reporting an error.
            MPALogging.log("Channel 1 server socket closed");
            opiConnectionManager.cancelAllTimers();
            continueListening = false;
          } catch (Exception e) {
            // Any other failure reports a lost connection, stops all timers and shuts this socket
            // down from the reader thread itself.
            MPALogging.log("Failed to handle a message received from the terminal on Channel 1:", e);
            paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            opiConnectionManager.cancelAllTimers();
            close();
            continueListening = false;
          }
        }
      }
    }, "Channel 1 message reader");
  }

  /**
   * Streams of one accepted connection, kept until write replies on it or close shuts it.
   */
  class ConnectionInformation {
    private final InputStream channel1InputStream;
    private final OutputStream channel1OutputStream;

    ConnectionInformation(InputStream channel1InputStream, OutputStream channel1OutputStream) {
      this.channel1InputStream = channel1InputStream;
      this.channel1OutputStream = channel1OutputStream;
    }
  }

}
