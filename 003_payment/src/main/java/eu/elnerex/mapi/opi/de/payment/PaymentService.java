/*
 * Starts payment, payment after card read, card read and abort flows against an OPI terminal, each
 * on its own new thread with a state machine built from a cached OPI service for that terminal.
 * Static volatile flags record which flows run. The calling thread checks and sets them before
 * starting a thread, and the worker clears them when its machine call returns. A refused request
 * is reported at once through the delegate's onError with a MAPIError code.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.BaseService;
import eu.elnerex.mapi.opi.OpiServiceFactory;
import eu.elnerex.mapi.opi.OpiServiceFactoryImpl;
import eu.elnerex.mapi.opi.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.de.payment.machine.AbortStateMachine;
import eu.elnerex.mapi.opi.de.payment.machine.PaymentStateMachine;
import eu.elnerex.mapi.opi.terminal.client.SocketFactory;
import eu.elnerex.mapi.opi.terminal.client.TerminalClientFactory;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of MAPI payment service for workstations with OPI connected terminals.
 */
@NotThreadSafe
public final class PaymentService extends BaseService {

    private final OpiServiceFactory opiServiceFactory;

    public PaymentService() {
        super(new XmlSerializer());
        opiServiceFactory = new OpiServiceFactoryImpl();
    }

    public PaymentService(SocketFactory socketFactory, TerminalClientFactory terminalClientFactory) {
        super(new XmlSerializer(), socketFactory, terminalClientFactory);
        opiServiceFactory = new OpiServiceFactoryImpl(terminalClientFactory);
    }

    /**
     * Static, so the flags are shared by every PaymentService instance: a payment started through
     * one instance makes payment() on another fail with FLOW_ALREADY_HAPPENING.
     */
    private static volatile boolean paymentActive;
    private static volatile boolean abortActive;
    private static volatile boolean cardReadActive;
    private static volatile boolean paymentAfterCardActive;

    public void payment(final ExternalTerminal terminal, final Payment payment, final PaymentDelegate delegate) {
        if (paymentActive || cardReadActive) {
            primaryFlowAlreadyHappening(delegate);
        } else {
            // Set on the caller's thread before the worker starts, so a second payment() right
            // after this one is refused even if the worker has not begun.
            paymentActive = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    PaymentStateMachine paymentStateMachine = new PaymentStateMachine(serializer,
                                                                                      opiServiceFactory.forTerminalCached(terminal, socketFactory));
                    paymentStateMachine.startPayment(payment, delegate);
                    // Cleared only after startPayment returns, which holds the flag for the whole
                    // payment.
                    paymentActive = false;
                }
            });
            thread.setName("[Thread: Payment]");
            thread.start();
        }
    }

    public void paymentAfterCardRead(final ExternalTerminal terminal, final Payment payment, final PaymentDelegate delegate) {
        if (paymentAfterCardActive || paymentActive) {
            primaryFlowAlreadyHappening(delegate);
        } else {
            // A payment after card read needs a card read still running; with none, the delegate
            // gets NOT_A_FLOW_HAPPENING.
            if (cardReadActive) {
                paymentAfterCardActive = true;
                // Unlike payment(), the machine is built on the caller's thread, so an exception
                // from getting the OPI service is thrown to the caller rather than in the worker.
                final PaymentStateMachine machine = new PaymentStateMachine(serializer, opiServiceFactory.forTerminalCached(terminal, socketFactory));
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        machine.directlyStartPayment(payment, delegate);
                        paymentAfterCardActive = false;
                    }
                });
                thread.setName("[Thread: Payment After CardRead]");
                thread.start();

            } else {
                notAFlowHappening(delegate);
            }
        }
    }

    /**
     * No running-flow check here. cardReadActive is cleared when readCard returns, so
     * paymentAfterCardRead is called from the card read's onSuccess, while it is still set.
     */
    public void cardRead(final ExternalTerminal terminal, final CardReadDelegate delegate) {
        cardReadActive = true;
        final CardReadStateMachine machine = new CardReadStateMachine(serializer, opiServiceFactory.forTerminalCached(terminal, socketFactory));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                machine.readCard(delegate);
                cardReadActive = false;
            }
        });
        thread.setName("[Thread: Card Read]");
        thread.start();
    }

    public void abort(final ExternalTerminal terminal, final PaymentAdministrationDelegate<Void, Void> delegate) {
        // Abort applies only while a payment or card read runs, and only one abort runs at a time;
        // a second abort gets SECONDARY_FLOW_ALREADY_HAPPENING.
        if (paymentActive || cardReadActive) {
            if (abortActive) {
                secondaryFlowAlreadyHappening(delegate);
            } else {
                abortActive = true;
                final AbortStateMachine abortStateMachine = new AbortStateMachine(serializer, opiServiceFactory.forTerminalCached(terminal, socketFactory));
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        abortStateMachine.abort(delegate);
                        // Clears the card read and payment-after-card-read flags but not
                        // paymentActive, which stays set until the payment thread's startPayment()
                        // returns.
                        abortActive = false;
                        cardReadActive = false;
                        paymentAfterCardActive = false;
                    }
                });
                thread.setName("[Thread: Abort]");
                thread.start();
            }
        } else {
            notAFlowHappening(delegate);
        }
    }

    /**
     * Two overloads because the administration and payment delegates are separate types that both
     * receive the same error code.
     */
    private void notAFlowHappening(final PaymentAdministrationDelegate delegate) {
        delegate.onError(MAPIError.NOT_A_FLOW_HAPPENING);
    }

    private void notAFlowHappening(final PaymentDelegate delegate) {
        delegate.onError(MAPIError.NOT_A_FLOW_HAPPENING);
    }

    private void primaryFlowAlreadyHappening(PaymentDelegate delegate) {
        delegate.onError(MAPIError.FLOW_ALREADY_HAPPENING);
    }

    private void secondaryFlowAlreadyHappening(PaymentAdministrationDelegate delegate) {
        delegate.onError(MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING);
    }
}
