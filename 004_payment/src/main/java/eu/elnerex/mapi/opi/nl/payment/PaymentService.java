/*
 * Runs sale, refund and void flows against an external terminal, allowing one payment flow and one
 * abort at a time across all instances. Each flow builds a protocol payment, opens a connection
 * manager on its own single-thread executor, creates a virtual socket with a T2 timeout and starts
 * a state machine through PaymentServiceHelper. Two static flags and the static
 * ongoingConnectionInfo are shared: payment sets paymentActive, and abort needs paymentActive and
 * then sets abortActive. Abort runs its state machine on the payment's connection and executor.
 * Flags and connection info are cleared on error or when the state machine stops.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.payment.ErrorDelegateMulticaster;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.OpiConnectionManager;
import eu.elnerex.mapi.opi.OpiDialect;
import eu.elnerex.mapi.opi.nl.payment.administration.OpiNlPaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.payment.administration.ScheduledPaymentAdministrationDelegate;
import eu.elnerex.opi.nl.state_machines.AbortStateMachine;
import eu.elnerex.opi.nl.state_machines.RefundStateMachine;
import eu.elnerex.opi.nl.state_machines.ReversalStateMachine;
import eu.elnerex.opi.nl.state_machines.SaleOpiNlStateMachine;
import eu.elnerex.opi.state_machine.OnStateMachineStoppedListener;
import eu.elnerex.opi.virtual_socket.VirtualSocket;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class PaymentService {

    /**
     * 120 * 1000 = 120000 ms, two minutes, the T2 timeout given to each payment flow's virtual
     * socket.
     */
    private static final long DEFAULT_T2_TIMEOUT = 120 * 1000; // in ms
    /**
     * 6 * 1000 = 6000 ms, the shorter T2 timeout given to the abort's virtual socket.
     */
    private static final long ABORT_T2_TIMEOUT = 6 * 1000; // in ms

    /**
     * Static, so the one-flow limit holds across every PaymentService instance; payment and abort
     * claim the flags with compareAndSet.
     */
    private static final AtomicBoolean paymentActive = new AtomicBoolean(false);
    private static final AtomicBoolean abortActive = new AtomicBoolean(false);
    private static final OpiDomainConverter opiDomainConverter = new OpiDomainConverter();

    private static final PaymentServiceHelper serviceHelper = new PaymentServiceHelper();
    private final StateMachineFactory stateMachineFactory;
    private final long defaultT2Timeout;
    private final long abortT2Timeout;

    /**
     * Set by each payment flow, so an abort can reach that flow's connection. Cleared on error or
     * when the payment state machine stops.
     */
    private static volatile OngoingConnectionInformation ongoingConnectionInfo;

    /**
     * Production defaults; the package-private constructor lets other timeouts and a different
     * factory be supplied.
     */
    public PaymentService() {
        this(DEFAULT_T2_TIMEOUT, ABORT_T2_TIMEOUT, new OpiNlStateMachineFactory());
    }

    PaymentService(long defaultT2Timeout, long abortT2Timeout, StateMachineFactory stateMachineFactory) {
        this.defaultT2Timeout = defaultT2Timeout;
        this.abortT2Timeout = abortT2Timeout;
        this.stateMachineFactory = stateMachineFactory;
    }

    public void payment(ExternalTerminal terminal, Payment payment, final PaymentDelegate paymentDelegate) {
        // All outcomes, including the early rejection below, are reported through this wrapper
        // rather than through the raw client delegate.
        PaymentDelegate delegate = new ScheduledPaymentDelegate(paymentDelegate);

        // compareAndSet makes the check and the claim one step: of two concurrent calls only one
        // moves the flag from false to true, and the other is told a flow is already happening.
        if (!paymentActive.compareAndSet(false, true)) {
            delegate.onError(MAPIError.FLOW_ALREADY_HAPPENING);
        } else {
            try {
                switch (payment.type()) {
                    case SALE:
                        doSale(terminal, payment, delegate);
                        break;
                    case REFUND:
                        doRefund(terminal, payment, delegate);
                        break;
                    case VOID:
                        doVoid(terminal, payment, delegate);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                MPALogging.log("Failed to complete the payment: " + e, e);
                paymentActive.set(false);
                delegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            }
        }
    }

    public void abort(OpiNlPaymentAdministrationDelegate<Void, Void> paymentAdministrationDelegate) {
        OpiNlPaymentAdministrationDelegate<Void, Void> delegate = new ScheduledPaymentAdministrationDelegate<>(paymentAdministrationDelegate);
        // An abort needs a running payment; only then is the abort flag claimed, with the same
        // compareAndSet rule as payment.
        if (!paymentActive.get()) {
            delegate.onError(MAPIError.NOT_A_FLOW_HAPPENING);
        } else if (!abortActive.compareAndSet(false, true)) {
            delegate.onError(MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING);
        } else {
            try {
                // If ongoingConnectionInfo has already been cleared, doAbort throws
                // NullPointerException on its first line, and the catch below releases abortActive
                // and reports TERMINAL_CONNECTION_LOST.
                doAbort(delegate, ongoingConnectionInfo);
            } catch (Exception e) {
                MPALogging.log("Failed to complete the abort: " + e, e);
                abortActive.set(false);
                delegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            }
        }
    }

    /**
     * Reuses the payment's connection manager, so abort messages travel over the same terminal
     * connection, through their own virtual socket with the 6000 ms timeout.
     */
    private void doAbort(OpiNlPaymentAdministrationDelegate<Void, Void> delegate, OngoingConnectionInformation ongoingConnectionInfo) {
        OpiConnectionManager socketManager = ongoingConnectionInfo.getOpiConnectionManager();

        // Errors reach the client delegate and release abortActive, and CancelOngoingActionOnError
        // also clears the shared connection info.
        ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(new ErrorDelegate[]{
                delegate,
                new CancelOngoingActionOnError(abortActive)
        });
        VirtualSocket<Void> virtualSocket = socketManager.createVirtualSocket(errorDelegate, abortT2Timeout);
        AbortStateMachine abortStateMachine = stateMachineFactory.getAbortStateMachine(delegate, virtualSocket, serviceHelper.createLogger());
        // Stopping the abort only frees the abort flag; the connection stays open because the
        // payment flow's own stop listener closes it.
        abortStateMachine.onStateMachineStoppedListener(new OnStateMachineStoppedListener() {
            @Override
            public void onStateMachineStopped() {
                abortActive.set(false);
            }
        });
        // Runs on the payment's executor instead of a new one.
        serviceHelper.startStateMachine(abortStateMachine, ongoingConnectionInfo.getExecutorService());
    }

    private void doSale(ExternalTerminal terminal, Payment payment, PaymentDelegate delegate) {
        // The request id is the absolute hash of the payment id; Math.abs leaves Integer.MIN_VALUE
        // negative, so that one hash value yields a negative id.
        eu.elnerex.opi.nl.domain.Payment opiPayment = new eu.elnerex.opi.nl.domain.Payment.Builder()
                .initialiseAsSale(opiDomainConverter.asOpiMoney(payment.amount()))
                .merchantReference(payment.getMerchantReference())
                .withRequestId(Math.abs(payment.id().hashCode()))
                .build();

        // A fresh one-thread executor for each flow; it is recorded in ongoingConnectionInfo so an
        // abort can run on it.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        // Any error reaches the client and releases paymentActive together with the shared
        // connection info.
        ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(new ErrorDelegate[]{
                delegate,
                new CancelOngoingActionOnError(paymentActive)
        });
        OpiConnectionManager connectionManager = serviceHelper.getConnectionManager(errorDelegate, terminal, executorService, OpiDialect.OPI_NL);

        VirtualSocket<Void> virtualSocket = connectionManager.createVirtualSocket(errorDelegate, defaultT2Timeout);
        // Recorded before the state machine starts, so an abort that arrives once the flow is
        // running finds this connection.
        ongoingConnectionInfo = new OngoingConnectionInformation(connectionManager, executorService);
        SaleOpiNlStateMachine saleOpiNlStateMachine =
                stateMachineFactory.getSaleOpiNlStateMachine(delegate, opiPayment, virtualSocket, serviceHelper.createLogger());
        // When the sale state machine stops, the connection manager is closed and paymentActive is
        // released.
        saleOpiNlStateMachine.onStateMachineStoppedListener(new CloseConnectionManagerOnStateMachineStopped(connectionManager));
        serviceHelper.startStateMachine(executorService, saleOpiNlStateMachine, connectionManager, delegate, paymentActive);
    }

    private void doVoid(ExternalTerminal terminal, Payment paymentToVoid, PaymentDelegate paymentDelegate) {
        // Follows the same steps as doSale, but the void carries the original transaction id and
        // is driven by a ReversalStateMachine.
        eu.elnerex.opi.nl.domain.Payment opiPaymentToVoid =
                new eu.elnerex.opi.nl.domain.Payment.Builder()
                        .initialiseAsVoid(opiDomainConverter.asOpiMoney(paymentToVoid.amount()), paymentToVoid.transactionId())
                        .merchantReference(paymentToVoid.getMerchantReference())
                        .withRequestId(Math.abs(paymentToVoid.id().hashCode()))
                        .build();

        ExecutorService executorService = Executors.newFixedThreadPool(1);
        ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(new ErrorDelegate[]{
                paymentDelegate,
                new CancelOngoingActionOnError(paymentActive)
        });
        OpiConnectionManager connectionManager = serviceHelper.getConnectionManager(errorDelegate, terminal, executorService, OpiDialect.OPI_NL);

        VirtualSocket<Void> virtualSocket = connectionManager.createVirtualSocket(errorDelegate, defaultT2Timeout);
        ongoingConnectionInfo = new OngoingConnectionInformation(connectionManager, executorService);
        ReversalStateMachine reversalStateMachine =
                stateMachineFactory.getReversalStateMachine(paymentDelegate, opiPaymentToVoid, virtualSocket, serviceHelper.createLogger());

        reversalStateMachine.onStateMachineStoppedListener(new CloseConnectionManagerOnStateMachineStopped(connectionManager));
        serviceHelper.startStateMachine(executorService, reversalStateMachine, connectionManager, paymentDelegate, paymentActive);

    }

    private void doRefund(ExternalTerminal terminal, Payment paymentToRefund, PaymentDelegate paymentDelegate) {
        // Follows the same steps as doSale, but the payment is built as a refund and driven by a
        // RefundStateMachine.
        eu.elnerex.opi.nl.domain.Payment opiPaymentToRefund =
                new eu.elnerex.opi.nl.domain.Payment.Builder()
                        .initialiseAsRefund(opiDomainConverter.asOpiMoney(paymentToRefund.amount()))
                        .merchantReference(paymentToRefund.getMerchantReference())
                        .withRequestId(Math.abs(paymentToRefund.id().hashCode()))
                        .build();

        ExecutorService executorService = Executors.newFixedThreadPool(1);
        ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(new ErrorDelegate[]{
                paymentDelegate,
                new CancelOngoingActionOnError(paymentActive)
        });
        OpiConnectionManager connectionManager = serviceHelper.getConnectionManager(errorDelegate, terminal, executorService, OpiDialect.OPI_NL);

        VirtualSocket<Void> virtualSocket = connectionManager.createVirtualSocket(errorDelegate, defaultT2Timeout);
        ongoingConnectionInfo = new OngoingConnectionInformation(connectionManager, executorService);
        RefundStateMachine refundStateMachine =
                stateMachineFactory.getRefundStateMachine(paymentDelegate, opiPaymentToRefund, virtualSocket, serviceHelper.createLogger());

        refundStateMachine.onStateMachineStoppedListener(new CloseConnectionManagerOnStateMachineStopped(connectionManager));
        serviceHelper.startStateMachine(executorService, refundStateMachine, connectionManager, paymentDelegate, paymentActive);
    }

    /**
     * Shared by payment and abort flows: it releases whichever flag it was given and, in both
     * cases, clears ongoingConnectionInfo.
     */
    class CancelOngoingActionOnError implements ErrorDelegate {
        private final AtomicBoolean actionFlag;

        CancelOngoingActionOnError(AtomicBoolean actionFlag) {
            this.actionFlag = actionFlag;
        }

        @Override
        public void onError(MAPIError error) {
            actionFlag.set(false);
            ongoingConnectionInfo = null;
        }
    }

    /**
     * Stop listener for payment flows only; closing the connection manager is its job, not the
     * abort's.
     */
    class CloseConnectionManagerOnStateMachineStopped implements OnStateMachineStoppedListener {
        private final OpiConnectionManager connectionManager;

        CloseConnectionManagerOnStateMachineStopped(OpiConnectionManager connectionManager) {
            this.connectionManager = connectionManager;
        }

        @Override
        public void onStateMachineStopped() {
            try {
                this.connectionManager.close();
            } finally {
                paymentActive.set(false);
                ongoingConnectionInfo = null;
            }
        }
    }
}
