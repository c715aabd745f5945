/*
 * Holds the glue that the OPI payment and administration flows share. It provides a logger that
 * forwards to MPALogging, a closer that tolerates nulls, launchers that run a state machine on an
 * executor, and a factory that picks the connection manager for a terminal. A typical flow gets a
 * manager from getConnectionManager, builds a state machine on a virtual socket from it, and
 * passes both to startStateMachine, which connects, listens and starts on the executor's thread.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.OpiConnectionManager;
import eu.elnerex.mapi.opi.OpiDialect;
import eu.elnerex.opi.nl.domain.LogLevel;
import eu.elnerex.opi.nl.domain.Logger;
import eu.elnerex.opi.nl.util.Coder;
import eu.elnerex.opi.nl.util.OpiLengthCoder;
import eu.elnerex.opi.nl.util.OpiNlCoder;
import eu.elnerex.opi.state_machine.AbstractStateMachine;
import eu.elnerex.opi.state_machine.StateMachine;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class PaymentServiceHelper {

    public Logger createLogger() {
        // The log level is dropped, so every line reaches MPALogging whatever its level.
        return new Logger() {
            @Override
            public void log(LogLevel logLevel, String line) {
                MPALogging.log(line);
            }
        };
    }

    /**
     * Each argument is closed in turn. Null entries are skipped, and a failing close is only
     * logged, so one bad resource does not stop the rest from being closed.
     */
    public void doClose(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Exception e) {
                MPALogging.log("Failed to close resource " + e, e);
            }
        }
    }

    public void startStateMachine(final AbstractStateMachine stateMachine, ExecutorService executorService) {
        // Returns at once; start runs later on an executor thread, and any exception it throws is
        // not seen by the caller.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                stateMachine.start();
            }
        });
    }

    public void startStateMachine(ExecutorService executorService,
                                  final StateMachine stateMachine,
                                  final OpiConnectionManager opiConnectionManager,
                                  final ErrorDelegate paymentDelegate,
                                  final AtomicBoolean guard) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // The steps run in order on the executor thread: connect, then listen, then start
                // the state machine, so the machine is never started on a manager that failed to
                // connect.
                try {
                    opiConnectionManager.connect();
                    opiConnectionManager.startListeningForMessages();
                    stateMachine.start();
                } catch (IOException e) {
                    guard.set(false);
                    MPALogging.log("Failed to connect to the terminal: " + e, e);
                    paymentDelegate.onError(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL);
                }
            }
        });
    }
    public void startStateMachine(ExecutorService executorService,
                                  final StateMachine stateMachine,
                                  final OpiConnectionManager opiConnectionManager,
                                  final ErrorDelegate paymentDelegate) {
        // The guard is a fresh AtomicBoolean that no caller holds, so clearing it on failure has
        // no effect outside this call.
        startStateMachine(executorService, stateMachine, opiConnectionManager, paymentDelegate, new AtomicBoolean());
    }

    public OpiConnectionManager getConnectionManager(ErrorDelegate errorDelegate,
            ExternalTerminal terminal,
            ExecutorService executorService,
            OpiDialect dialect) {
        return getConnectionManager(errorDelegate, terminal, executorService, dialect, ChannelSelector.ALL_CHANNELS);
    }

    public OpiConnectionManager getConnectionManager(ErrorDelegate errorDelegate,
            ExternalTerminal terminal,
            ExecutorService executorService,
            OpiDialect dialect,
            ChannelSelector channelSelector) {
        OpiConnectionManager connectionManager;
        // A COMPATIBLE terminal with ALL_CHANNELS gets a DualSocketTerminal. A COMPATIBLE terminal
        // with any other selector, null included, gets a SingleSocketTerminal with OpiLengthCoder,
        // whatever the dialect. An INCOMPATIBLE terminal always gets one socket, with
        // OpiLengthCoder for OPI_DE and OpiNlCoder otherwise. Example: an abort on a COMPATIBLE
        // terminal passes CHANNEL_0_ONLY and gets one socket with the length coder.
        switch(terminal.mode()) {
            case COMPATIBLE:
                if (ChannelSelector.ALL_CHANNELS.equals(channelSelector)) {
                    connectionManager = new DualSocketTerminal(errorDelegate, terminal, executorService);
                } else {
                    connectionManager = new SingleSocketTerminal(errorDelegate, terminal, executorService, new OpiLengthCoder());
                }
                break;
            case INCOMPATIBLE:
                Coder coder = OpiDialect.OPI_DE.equals(dialect) ? new OpiLengthCoder() : new OpiNlCoder();
                connectionManager = new SingleSocketTerminal(errorDelegate, terminal, executorService, coder);
                break;
            // A mode with no case here throws rather than returning null.
            default:
                throw new IllegalStateException("Missing switch: " + terminal.mode());
        }
        return connectionManager;
    }

    /**
     * Only consulted for COMPATIBLE terminals; INCOMPATIBLE ones get a single socket whatever is
     * selected.
     */
    public enum ChannelSelector {
        CHANNEL_0_ONLY,
        ALL_CHANNELS
    }

}
