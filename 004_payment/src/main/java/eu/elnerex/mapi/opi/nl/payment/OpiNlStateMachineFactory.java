/*
 * Builds the OPI NL state machines for sale, abort, reversal and refund. Each builder gets the
 * caller's virtual socket and logger, the workstation id read at build time, and one shared XML
 * mapper. The payment flows wrap the caller's PaymentDelegate in an OpiPaymentDelegate, while
 * abort uses the administration flow with no payment.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.opi.nl.payment.administration.OpiNlPaymentAdministrationDelegate;
import eu.elnerex.opi.nl.domain.Logger;
import eu.elnerex.opi.nl.domain.Payment;
import eu.elnerex.opi.nl.domain.XmlMapper;
import eu.elnerex.opi.nl.state_machines.AbortStateMachine;
import eu.elnerex.opi.nl.state_machines.RefundStateMachine;
import eu.elnerex.opi.nl.state_machines.ReversalStateMachine;
import eu.elnerex.opi.nl.state_machines.SaleOpiNlStateMachine;
import eu.elnerex.opi.nl.xml.SimpleXmlMapper;
import eu.elnerex.opi.virtual_socket.VirtualSocket;

public class OpiNlStateMachineFactory implements StateMachineFactory {

  /**
   * Static, so every machine from every factory instance uses this same mapper object.
   */
  private static final XmlMapper xmlMapper = new SimpleXmlMapper();

  @Override
  public SaleOpiNlStateMachine getSaleOpiNlStateMachine(PaymentDelegate paymentDelegate,
                                                        Payment opiPayment,
                                                        VirtualSocket<Void> virtualSocket,
                                                        Logger logger) {
    // The sale is seeded with the given payment, and the caller's delegate receives results
    // through the OpiPaymentDelegate wrapper.
    return new SaleOpiNlStateMachine.Builder()
        .initialiseAsPaymentFlow(opiPayment, new OpiPaymentDelegate(paymentDelegate))
        .virtualSocket(virtualSocket)
        .workstationId(Workstation.id())
        .logger(logger)
        .xmlMapper(xmlMapper)
        .build();
  }

  @Override
  public AbortStateMachine getAbortStateMachine(OpiNlPaymentAdministrationDelegate<Void, Void> paymentDelegate,
                                                VirtualSocket<Void> virtualSocket,
                                                Logger logger) {
    // Abort carries no payment; it is driven only by the administration delegate wrapped in
    // OpiPaymentAdministrationDelegate.
    return new AbortStateMachine.Builder()
        .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(paymentDelegate))
        .virtualSocket(virtualSocket)
        .workstationId(Workstation.id())
        .logger(logger)
        .xmlMapper(xmlMapper)
        .build();
  }

  @Override
  public ReversalStateMachine getReversalStateMachine(PaymentDelegate paymentDelegate,
                                                      Payment opiPaymentToVoid,
                                                      VirtualSocket<Void> virtualSocket,
                                                      Logger logger) {
    // Reversal is seeded with the earlier payment to void rather than with a new one.
    return new ReversalStateMachine.Builder()
        .initialiseAsPaymentFlow(opiPaymentToVoid, new OpiPaymentDelegate(paymentDelegate))
        .virtualSocket(virtualSocket)
        .logger(logger)
        .workstationId(Workstation.id())
        .xmlMapper(xmlMapper)
        .build();
  }

  @Override
  public RefundStateMachine getRefundStateMachine(PaymentDelegate paymentDelegate,
                                                  Payment opiPaymentToRefund,
                                                  VirtualSocket<Void> virtualSocket,
                                                  Logger logger) {
    // Refund is seeded with the payment being refunded; its builder calls differ from the
    // reversal's only in the state machine type.
    return new RefundStateMachine.Builder()
        .initialiseAsPaymentFlow(opiPaymentToRefund, new OpiPaymentDelegate(paymentDelegate))
        .virtualSocket(virtualSocket)
        .logger(logger)
        .workstationId(Workstation.id())
        .xmlMapper(xmlMapper)
        .build();
  }
}
