/*
 * Adapts an OPI NL Result to the payment API's convertible result by reading fields from the
 * wrapped Result on each call. Most values come from the Result's payment details and are null
 * when those details, or the card within them, are absent; the original result and original
 * request id come from the last payment result instead. Error code and text, PAN hash, receipt
 * number, cardholder authentication and authorisation type are always null.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.opi.nl.domain.Result;

import java.math.BigDecimal;
import java.util.Currency;

public class ConvertibleResultWrapper implements PaymentResult.Convertible {

  /**
   * Every getter reads through this field when called; nothing is copied at construction.
   */
  private final Result result;

  public ConvertibleResultWrapper(Result result) {
    this.result = result;
  }

  @Override
  public String originalResult() {
    // Reads through lastPaymentResult rather than paymentDetails, so it can differ from
    // requestId(), which uses this Result's own details.
    return result.lastPaymentResult().state();
  }

  @Override
  public String originalRequestId() {
    return result.lastPaymentResult().paymentDetails().requestId();
  }

  @Override
  public String errorCode() {
    return null;
  }

  @Override
  public String errorText() {
    return null;
  }

  @Override
  public ResultState overallResult() {
    return ResultState.from(result.state());
  }

  @Override
  public String stan() {
    if (result.paymentDetails() != null) {
      return result.paymentDetails().stan();
    }
    return null;
  }

  @Override
  public String terminalId() {
    if (result.paymentDetails() != null) {
      return result.paymentDetails().terminalId();
    }
    return null;
  }

  @Override
  public BigDecimal value() {
    if (result.paymentDetails() != null) {
      return result.paymentDetails().amount();
    }
    return null;
  }

  @Override
  public Currency currency() {
    if (result.paymentDetails() != null) {
      // Currency.getInstance needs an ISO 4217 code; an unknown code throws
      // IllegalArgumentException and a null one throws NullPointerException.
      return Currency.getInstance(result.paymentDetails().currency());
    }
    return null;
  }

  @Override
  public String timestamp() {
    if (result.paymentDetails() != null) {
      return result.paymentDetails().timestamp();
    }
    return null;
  }

  @Override
  public String acquirerId() {
    if (result.paymentDetails() != null) {
      return result.paymentDetails().acquirerId();
    }
    return null;
  }

  @Override
  public String requestId() {
    if (result.paymentDetails() != null) {
      return result.paymentDetails().requestId();
    }
    return null;
  }

  @Override
  public String cardCircuit() {
    // Each link is checked, so missing payment details, a missing card or a missing circuit all
    // give null.
    if (result.paymentDetails() != null &&
        result.paymentDetails().paymentCard() != null &&
        result.paymentDetails().paymentCard().cardCircuit() != null) {
      return result.paymentDetails().paymentCard().cardCircuit();
    }
    return null;
  }

  @Override
  public String cardPAN() {
    if (result.paymentDetails() != null && result.paymentDetails().paymentCard() != null) {
      return result.paymentDetails().paymentCard().pan();
    }
    return null;
  }

  @Override
  public String panHash() {
    return null;
  }

  @Override
  public String expiryDate() {
    if (result.paymentDetails() != null && result.paymentDetails().paymentCard() != null) {
      return result.paymentDetails().paymentCard().expiryDate();
    }
    return null;
  }

  @Override
  public String receiptNumber() {
    return null;
  }

  @Override
  public String merchantId() {
    if (result.paymentDetails() != null) {
      return result.paymentDetails().merchantId();
    }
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
    if (result.paymentDetails() != null) {
      return result.paymentDetails().approvalCode();
    }
    return null;
  }
}
