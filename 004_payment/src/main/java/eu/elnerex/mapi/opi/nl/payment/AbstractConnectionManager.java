/*
 * Shared base for terminal connection managers: it hands out virtual sockets, passes each message
 * from the terminal to all of them, and runs the T2 reply timers. A subclass supplies the write
 * listener, which is expected to call registerAndStartTimer before sending; an arriving message
 * then cancels the matching timer through newTerminalMessageArrived. At most one regular and one
 * abort timer run at a time. When a timer fires, timeOut reports RESPONSE_TIMEOUT once to every
 * registered error delegate, and later terminal messages are dropped.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.opi.OpiConnectionManager;
import eu.elnerex.mapi.opi.OpiMessageAnalyzer;
import eu.elnerex.opi.virtual_socket.OnWriteListener;
import eu.elnerex.opi.virtual_socket.VirtualSocket;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractConnectionManager implements OpiConnectionManager {

  /**
   * Two minutes in milliseconds (2 × 60 × 1000 = 120000), the T2 wait used when no timeout is
   * given.
   */
  private static final long DEFAULT_T2_TIMEOUT = 2 * 60 * 1000;

  protected final PaymentServiceHelper serviceHelper = new PaymentServiceHelper();
  protected final OpiMessageAnalyzer opiMessageAnalyzer = new OpiMessageAnalyzer();

  private final List<ErrorDelegate> errorDelegates = new CopyOnWriteArrayList<>();
  private final List<VirtualSocket<Void>> virtualSockets = new CopyOnWriteArrayList<>();
  /**
   * Set by the first timeout and never cleared in this class, so one timeout silences this manager
   * for good.
   */
  private final AtomicBoolean timeoutFlag = new AtomicBoolean(false);

  private volatile Timer regularT2Timer = null;
  private volatile Timer abortT2Timer = null;

  @Override
  public VirtualSocket<Void> createVirtualSocket(ErrorDelegate errorDelegate,
      long t2Timeout) {
    // Delegates and sockets build up until close; two calls mean both delegates hear every error
    // and both sockets get every terminal message.
    errorDelegates.add(errorDelegate);

    VirtualSocket<Void> virtualSocket = new VirtualSocket<>();
    virtualSockets.add(virtualSocket);
    virtualSocket.onWriteListener(getOnWriteListener(t2Timeout));

    return virtualSocket;
  }

  public VirtualSocket<Void> createVirtualSocket(ErrorDelegate errorDelegate) {
    return createVirtualSocket(errorDelegate, DEFAULT_T2_TIMEOUT);
  }

  @Override
  public void newTerminalMessageArrived(byte[] message) {
    // The incoming text decides which timer stops: a card service abort message cancels the abort
    // timer, and anything else cancels the regular one.
    if (!timeoutFlag.get()) {
      cancelTimer(new String(message));
      for (VirtualSocket<Void> virtualSocket : virtualSockets) {
        virtualSocket.newMessageAvailable(null, message);
      }
    }
  }

  protected void broadcastToDelegates(MAPIError mapiError) {
    for (ErrorDelegate errorDelegate : errorDelegates) {
      try {
        // A failing delegate is logged and skipped so the remaining delegates still get the error.
        errorDelegate.onError(mapiError);
      } catch (Exception e) {
        MPALogging.log("Delegate failed to properly handle error message", e);
      }
    }
  }

  protected synchronized void registerAndStartTimer(String xmlMessage, long timeOut) {
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        timeOut();
      }
    };
    Timer timer;

    // Throws IllegalStateException if a timer of the same kind is still pending, for example a
    // second regular request sent before the first reply arrived.
    if (opiMessageAnalyzer.isCardServiceMessage(xmlMessage) && opiMessageAnalyzer.isAbortRequest(xmlMessage)) {
      if (abortT2Timer != null) {
        throw new IllegalStateException("Can not set abort T2 timer twice");
      }
      timer = new Timer("Abort timer");
      abortT2Timer = timer;
      MPALogging.log("Started ABORT T2 timer");
    } else {
      if (regularT2Timer != null) {
        throw new IllegalStateException("Can not set regular T2 timer twice");
      }
      timer = new Timer("Regular action timer");
      regularT2Timer = timer;
      MPALogging.log("Started REGULAR T2 timer");
    }
    timer.schedule(timerTask, timeOut);
  }

  protected synchronized void cancelTimer(String xmlMessage) {
    if (opiMessageAnalyzer.isCardServiceMessage(xmlMessage) && opiMessageAnalyzer.isAbortRequest(xmlMessage)) {
      if (abortT2Timer != null) {
        abortT2Timer.cancel();
        abortT2Timer = null;
        MPALogging.log("Cancelled ABORT T2 timer");
      }
    } else {
      if (regularT2Timer != null) {
        regularT2Timer.cancel();
        regularT2Timer = null;
        MPALogging.log("Cancelled REGULAR T2 timer");
      }
    }
  }

  @Override
  public void close() {
    cancelAllTimers();
    virtualSockets.clear();
    errorDelegates.clear();
  }

  @Override
  public synchronized void cancelAllTimers() {
    if (regularT2Timer != null) {
      regularT2Timer.cancel();
      regularT2Timer = null;
      MPALogging.log("Cancelled REGULAR T2 timer");
    }
    if (abortT2Timer != null) {
      abortT2Timer.cancel();
      abortT2Timer = null;
      MPALogging.log("Cancelled ABORT T2 timer");
    }
  }

  protected abstract OnWriteListener<Void> getOnWriteListener(long t2Timeout);

  protected void timeOut() {
    if (timeoutFlag.compareAndSet(false, true)) {
      broadcastToDelegates(MAPIError.RESPONSE_TIMEOUT);
    }
  }
}
