/*
 * Callback interface for payment and card read flows, adding customer signature handling to the
 * base payment, terminal text output and printer output callbacks.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.payment.BasePaymentDelegate;
import eu.elnerex.mapi.opi.PrinterOutputDelegate;
import eu.elnerex.mapi.opi.TerminalOutputDelegate;
import eu.elnerex.mapi.opi.de.payment.machine.CustomerSignatureCallback;

/**
 * Delegate interface for the MAPI payment and card read processing methods.
 */
public interface PaymentDelegate extends BasePaymentDelegate, TerminalOutputDelegate, PrinterOutputDelegate {


   void drawCustomerSignature(CustomerSignatureCallback callback);

   void askCustomerSignature(SignatureAsked signatureAsked);

   /**
    * Single-method callback handed to askCustomerSignature().
    */
   interface SignatureAsked {
      void signatureAsked();
   }


}
