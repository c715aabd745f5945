/*
 * Runs the terminal's administration operations: ticket reprint, abort, repeat last message,
 * status and start menu. Each one runs as its own OPI NL state machine on a fresh one-thread
 * executor. Every operation follows the same path: get a connection manager from
 * PaymentServiceHelper, build the machine on a virtual socket with a reply timeout for that
 * operation, and register a stop listener that closes the manager. Everything is then handed to
 * the helper, which connects, listens and starts the machine on the executor thread. The public
 * methods return before the terminal answers, and results and errors come back through the
 * delegate passed in.
 */
package eu.elnerex.mapi.opi.nl.payment.administration;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.OpiConnectionManager;
import eu.elnerex.mapi.opi.OpiDialect;
import eu.elnerex.mapi.opi.nl.payment.OpiPaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.payment.PaymentServiceHelper;
import eu.elnerex.opi.nl.domain.XmlMapper;
import eu.elnerex.opi.nl.state_machines.AbortStateMachine;
import eu.elnerex.opi.nl.state_machines.RepeatLastMessageOpiNlStateMachine;
import eu.elnerex.opi.nl.state_machines.StartMenuStateMachine;
import eu.elnerex.opi.nl.state_machines.StatusStateMachine;
import eu.elnerex.opi.nl.state_machines.TicketReprintOpiNlStateMachine;
import eu.elnerex.opi.nl.xml.SimpleXmlMapper;
import eu.elnerex.opi.state_machine.OnStateMachineStoppedListener;
import eu.elnerex.opi.virtual_socket.VirtualSocket;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PaymentAdministrationService {

    /**
     * Reply timeouts in milliseconds: 120 000 for status, reprint and repeat last message; 6 000
     * for abort; 500 000 for the start menu.
     */
    private static final long DEFAULT_T2_TIMEOUT_IN_MILLISECONDS = 120 * 1000;
    private static final long ABORT_T2_TIMEOUT_IN_MILLISECONDS = 6 * 1000;
    private static final long MENUACCESS_T2_TIMEOUT_IN_MILLISECONDS = 500 * 1000;

    /**
     * Static and shared by all instances and calls. The helper declares no fields, and the same
     * mapper is given to every state machine built here.
     */
    private static final PaymentServiceHelper serviceHelper = new PaymentServiceHelper();
    private static final XmlMapper xmlMapper = new SimpleXmlMapper();

    public void reprintTicket(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate<PaymentResult,PaymentResult> paymentDelegate) {
        // A new single-thread pool per call, so each operation's connect, listening and state
        // machine run on their own thread.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        try {
            doReprintTicket(terminal, paymentDelegate, executorService);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during the reprint ticket: " + e);
            paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
        }
    }

    public void abort(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate paymentDelegate) {
        // Only abort wraps the delegate in a scheduled one, and it does so first. Both the state
        // machine's callbacks and the error reported below therefore go through the wrapper.
        paymentDelegate = new ScheduledPaymentAdministrationDelegate<>(paymentDelegate);
        try {
            doAbort(terminal, paymentDelegate);
        } catch (Exception e) {
            MPALogging.log("Failed to complete the abort: " + e, e);
            paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
        }
    }

    public void repeatLastMessage(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate paymentDelegate) {
        try {
            // Unlike reprintTicket, the pool is created inside the try, so a failure creating it
            // is also reported to the delegate.
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            doRepeatLastMessage(terminal, paymentDelegate, executorService);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during the reprint ticket: " + e);
            paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
        }
    }

    public void status(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate paymentDelegate) {
        try {
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            doGetStatus(terminal, paymentDelegate, executorService);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during get status: " + e);
            paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
        }
    }

    public void displayStartMenu(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate paymentDelegate) {
        try {
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            doDisplayStartMenu(terminal, paymentDelegate, executorService);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during get start menu: " + e);
            paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
        }
    }

    private void doDisplayStartMenu(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate paymentDelegate, ExecutorService executorService) {
        // The four-argument overload selects ALL_CHANNELS, so a COMPATIBLE terminal gets a
        // dual-socket manager here. The dialect is fixed to OPI_NL, so an INCOMPATIBLE terminal
        // gets the NL coder.
        final OpiConnectionManager socketManager = serviceHelper.getConnectionManager(paymentDelegate, terminal, executorService, OpiDialect.OPI_NL);
        // The same delegate is used in three ways: as the manager's error delegate, as the virtual
        // socket's delegate, and wrapped for the administration flow. Menu access allows the
        // longest wait, 500 seconds per reply.
        StartMenuStateMachine stateMachine = new StartMenuStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(paymentDelegate))
                .virtualSocket(socketManager.createVirtualSocket(paymentDelegate, MENUACCESS_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id())
                .logger(serviceHelper.createLogger())
                .xmlMapper(xmlMapper)
                .build();
        // Closing the manager when the machine stops ties the connection's lifetime to the
        // operation; nothing else in this class closes it.
        stateMachine.onStateMachineStoppedListener(new OnStateMachineStoppedListener() {
            @Override
            public void onStateMachineStopped() {
                socketManager.close();
            }
        });
        // Returns at once; connect, listening and start follow on the executor thread.
        serviceHelper.startStateMachine(executorService, stateMachine, socketManager, paymentDelegate);
    }

    private void doGetStatus(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate paymentDelegate, ExecutorService executorService) {
        final OpiConnectionManager socketManager = serviceHelper.getConnectionManager(paymentDelegate, terminal, executorService, OpiDialect.OPI_NL);
        // Status waits up to 120 seconds for each reply, as do reprint and repeat last message.
        StatusStateMachine stateMachine = new StatusStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(paymentDelegate))
                .virtualSocket(socketManager.createVirtualSocket(paymentDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id())
                .logger(serviceHelper.createLogger())
                .xmlMapper(xmlMapper)
                .build();
        stateMachine.onStateMachineStoppedListener(new OnStateMachineStoppedListener() {
            @Override
            public void onStateMachineStopped() {
                socketManager.close();
            }
        });
        serviceHelper.startStateMachine(executorService, stateMachine, socketManager, paymentDelegate);
    }

    private void doReprintTicket(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate<PaymentResult,PaymentResult> paymentDelegate, ExecutorService executorService) {
        final OpiConnectionManager socketManager = serviceHelper.getConnectionManager(paymentDelegate, terminal, executorService, OpiDialect.OPI_NL);
        TicketReprintOpiNlStateMachine stateMachine = new TicketReprintOpiNlStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(paymentDelegate))
                .virtualSocket(socketManager.createVirtualSocket(paymentDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id())
                .logger(serviceHelper.createLogger())
                .xmlMapper(xmlMapper)
                .build();
        // The manager is closed once the reprint machine stops, whether the flow succeeded or not.
        stateMachine.onStateMachineStoppedListener(new OnStateMachineStoppedListener() {
            @Override
            public void onStateMachineStopped() {
                socketManager.close();
            }
        });
        serviceHelper.startStateMachine(executorService, stateMachine, socketManager, paymentDelegate);
    }

    private void doRepeatLastMessage(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate<PaymentResult,PaymentResult> paymentDelegate, ExecutorService executorService) {
        final OpiConnectionManager socketManager = serviceHelper.getConnectionManager(paymentDelegate, terminal, executorService, OpiDialect.OPI_NL);
        RepeatLastMessageOpiNlStateMachine stateMachine = new RepeatLastMessageOpiNlStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(paymentDelegate))
                .virtualSocket(socketManager.createVirtualSocket(paymentDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id())
                .logger(serviceHelper.createLogger())
                .xmlMapper(xmlMapper)
                .build();
        // The same cleanup as the other operations: the manager is closed when this machine stops.
        stateMachine.onStateMachineStoppedListener(new OnStateMachineStoppedListener() {
            @Override
            public void onStateMachineStopped() {
                socketManager.close();
            }
        });
        serviceHelper.startStateMachine(executorService, stateMachine, socketManager, paymentDelegate);
    }

    private void doAbort(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate paymentDelegate) {
        // Abort creates its own pool here instead of receiving one, so a failure creating it is
        // caught by abort's handler.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        final OpiConnectionManager socketManager =
                serviceHelper.getConnectionManager(paymentDelegate, terminal, executorService, OpiDialect.OPI_NL, PaymentServiceHelper.ChannelSelector.CHANNEL_0_ONLY);
        // Abort allows only 6 seconds per reply, far less than any other operation here.
        VirtualSocket<Void> virtualSocket = socketManager.createVirtualSocket(paymentDelegate, ABORT_T2_TIMEOUT_IN_MILLISECONDS);
        AbortStateMachine abortStateMachine =
                new AbortStateMachine.Builder()
                        .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(paymentDelegate))
                        .virtualSocket(virtualSocket)
                        .workstationId(Workstation.id())
                        .logger(serviceHelper.createLogger())
                        .xmlMapper(xmlMapper)
                        .build();
        abortStateMachine.onStateMachineStoppedListener(new OnStateMachineStoppedListener() {
            @Override
            public void onStateMachineStopped() {
                socketManager.close();
            }
        });
        // As with the other operations, this returns before the abort is sent; the outcome reaches
        // the wrapped delegate.
        serviceHelper.startStateMachine(executorService, abortStateMachine, socketManager, paymentDelegate);
    }
}
