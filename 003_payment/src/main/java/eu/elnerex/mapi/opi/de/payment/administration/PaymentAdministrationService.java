/*
 * Starts administration operations on an external payment terminal: repeating the last payment
 * result, reprinting the last ticket, status, reconciliation with closure, initialisation and card
 * reader status. Each public method follows one pattern. It asks the OpiServiceFactory for an
 * OpiService bound to the terminal and the inherited socketFactory, builds a dedicated state
 * machine with the shared serializer, and passes a Runnable that drives that machine to the
 * inherited run together with a label. The methods return nothing; outcomes reach the caller only
 * through the delegate that the machine is given.
 */
package eu.elnerex.mapi.opi.de.payment.administration;

import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.BaseService;
import eu.elnerex.mapi.opi.OpiServiceFactory;
import eu.elnerex.mapi.opi.OpiServiceFactoryImpl;
import eu.elnerex.mapi.opi.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.de.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;
import eu.elnerex.mapi.opi.de.payment.administration.initialisation.InitialisationStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.reconciliation.ReconciliationWithClosureStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.repeat.RepeatLastPaymentStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.status.CardReaderStatusStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.status.StatusStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.ticket.ReprintLastTicketStateMachine;
import eu.elnerex.mapi.opi.terminal.client.SocketFactory;
import eu.elnerex.mapi.opi.terminal.client.TerminalClientFactory;

public class PaymentAdministrationService extends BaseService {

    private final OpiServiceFactory opiServiceFactory;

    /**
     * Uses the single-argument BaseService constructor and a fresh OpiServiceFactoryImpl.
     */
    public PaymentAdministrationService() {
        super(new XmlSerializer());

        opiServiceFactory = new OpiServiceFactoryImpl();
    }

    /**
     * Package-private, so code in this package can supply the socket, service and terminal client
     * factories itself.
     */
    PaymentAdministrationService(SocketFactory socketFactory,
                                 OpiServiceFactory opiServiceFactory,
                                 TerminalClientFactory terminalClientFactory) {
        super(new XmlSerializer(), socketFactory, terminalClientFactory);
        this.opiServiceFactory = opiServiceFactory;
    }

    public void repeatLastPaymentResult(final ExternalTerminal externalTerminal, final PaymentAdministrationDelegate<PaymentResult, Void> delegate) {
        // The machine and its OpiService are created on the calling thread before run is reached.
        // An exception from forTerminal therefore reaches this method's caller and is not raised
        // inside the Runnable.
        final RepeatLastPaymentStateMachine machine = new RepeatLastPaymentStateMachine(serializer, opiServiceFactory.forTerminal(externalTerminal, socketFactory));

        // The string passed to run after the task names the operation and differs for each method.
        run(new Runnable() {
            @Override
            public void run() {
                machine.repeatLastPayment(delegate);
            }
        }, "RepeatLastPaymentResult");
    }

    public void reprintLastTicket(final ExternalTerminal externalTerminal, final PaymentAdministrationDelegate<Void, Void> delegate) {
        // Same pattern as repeatLastPaymentResult, with a delegate that carries no result value.
        final ReprintLastTicketStateMachine machine = new ReprintLastTicketStateMachine(serializer, opiServiceFactory.forTerminal(externalTerminal, socketFactory));

        run(new Runnable() {
            @Override
            public void run() {
                machine.reprintLastTicket(delegate);
            }
        }, "ReprintLastTicket");
    }

    public void status(final ExternalTerminal externalTerminal, final PaymentAdministrationDelegate<Void, Void> delegate) {
        // Same pattern, driving StatusStateMachine.status.
        final StatusStateMachine machine = new StatusStateMachine(serializer, opiServiceFactory.forTerminal(externalTerminal, socketFactory));

        run(new Runnable() {
            @Override
            public void run() {
                machine.status(delegate);
            }
        }, "Status");
    }

    public void reconciliationWithClosure(final ExternalTerminal externalTerminal, final PaymentAdministrationDelegate<Void, Void> delegate) {
        // Same pattern. The machine's entry point here is named reconciliate.
        final ReconciliationWithClosureStateMachine machine = new ReconciliationWithClosureStateMachine(serializer, opiServiceFactory.forTerminal(externalTerminal, socketFactory));

        run(new Runnable() {
            @Override
            public void run() {
                machine.reconciliate(delegate);
            }
        }, "ReconciliationWithClosure");
    }

    public void initialisation(final ExternalTerminal externalTerminal, final PaymentAdministrationDelegate<Void, Void> delegate) {
        // Same pattern, driving InitialisationStateMachine.initialize.
        final InitialisationStateMachine machine = new InitialisationStateMachine(serializer, opiServiceFactory.forTerminal(externalTerminal, socketFactory));

        run(new Runnable() {
            @Override
            public void run() {
                machine.initialize(delegate);
            }
        }, "Initialisation");
    }

    /**
     * Takes a CardReaderStatusDelegate rather than a PaymentAdministrationDelegate, so the
     * machine's results go to that type.
     */
    public void cardReaderStatus(final ExternalTerminal externalTerminal, final CardReaderStatusDelegate delegate) {
        final CardReaderStatusStateMachine machine = new CardReaderStatusStateMachine(serializer, opiServiceFactory.forTerminal(externalTerminal, socketFactory));

        run(new Runnable() {
            @Override
            public void run() {
                machine.cardReaderStatus(delegate);
            }
        }, "CardReaderStatus");
    }
}
