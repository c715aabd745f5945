/*
 * Declares how the four OPI NL state machines are obtained, without callers using their builders
 * directly. Each method takes a delegate, a virtual socket whose message type is Void, and a
 * logger. Sale, reversal and refund also take the Payment they act on, while abort takes an
 * administration delegate and no payment.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.opi.nl.payment.administration.OpiNlPaymentAdministrationDelegate;
import eu.elnerex.opi.nl.domain.Logger;
import eu.elnerex.opi.nl.domain.Payment;
import eu.elnerex.opi.nl.state_machines.AbortStateMachine;
import eu.elnerex.opi.nl.state_machines.RefundStateMachine;
import eu.elnerex.opi.nl.state_machines.ReversalStateMachine;
import eu.elnerex.opi.nl.state_machines.SaleOpiNlStateMachine;
import eu.elnerex.opi.virtual_socket.VirtualSocket;

public interface StateMachineFactory {

    SaleOpiNlStateMachine getSaleOpiNlStateMachine(PaymentDelegate paymentDelegate, Payment payment, VirtualSocket<Void> socket, Logger logger);

    AbortStateMachine getAbortStateMachine(OpiNlPaymentAdministrationDelegate<Void,Void> paymentDelegate, VirtualSocket<Void> virtualSocket, Logger logger);

    ReversalStateMachine getReversalStateMachine(PaymentDelegate paymentDelegate, Payment payment, VirtualSocket<Void> virtualSocket, Logger logger);

    RefundStateMachine getRefundStateMachine(PaymentDelegate paymentDelegate, Payment payment, VirtualSocket<Void> virtualSocket, Logger logger);

}
