/*
 * Parsed OPI ServiceResponse that adds the terminal state, card reading state and error text and
 * code attributes to the base Response, all optional. It can be converted as a PaymentResult, but
 * only errorCode() and errorText() give data, copied from the error attributes. Every other field
 * of that view returns null.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.payment.PaymentResult;

import java.math.BigDecimal;
import java.util.Currency;

import org.simpleframework.xml.Attribute;

public class ServiceResponse extends Response implements PaymentResult.Convertible {

   /**
    * Kept as raw strings; nothing here checks or maps their values.
    */
   @Attribute(name = "TerminalState", required = false)
   private String terminalState;

   @Attribute(name = "CardReadingState", required = false)
   private String cardReadingState;

   @Attribute(name = "ElmeErrorText", required = false)
   private String elmeErrorText;

   @Attribute(name = "ElmeErrorCode", required = false)
   private String elmeErrorCode;

   public String terminalState() {
      return terminalState;
   }

   public String cardReadingState() {
      return cardReadingState;
   }

   public String elmeErrorText() {
      return elmeErrorText;
   }

   public String elmeErrorCode() {
      return elmeErrorCode;
   }

   public String originalResult() {
      return null;
   }

   @Override
   public String originalRequestId() {
      return null;
   }

   /**
    * Same value as elmeErrorCode(), so code reading the PaymentResult view sees the terminal's
    * error code.
    */
   @Override
   public String errorCode() {
      return elmeErrorCode;
   }

   @Override
   public String errorText() {
      return elmeErrorText;
   }

   @Override
   public String stan() {
      return null;
   }

   @Override
   public String terminalId() {
      return null;
   }

   @Override
   public BigDecimal value() {
      return null;
   }

   @Override
   public Currency currency() {
      return null;
   }

   @Override
   public String timestamp() {
      return null;
   }

   @Override
   public String acquirerId() {
      return null;
   }

   /**
    * Returns null even though the reply answers a request, because this class holds no request ID
    * attribute.
    */
   @Override
   public String requestId() {
      return null;
   }

   @Override
   public String cardCircuit() {
      return null;
   }

   @Override
   public String cardPAN() {
      return null;
   }

   @Override
   public String panHash() {
      return null;
   }

   @Override
   public String expiryDate() {
      return null;
   }

   @Override
   public String receiptNumber() {
      return null;
   }

   @Override
   public String merchantId() {
      return null;
   }

   @Override
   public String cardHolderAuthentication() {
      return null;
   }

   @Override
   public String authorisationType() {
      return null;
   }

   @Override
   public String approvalCode() {
      return null;
   }
}
