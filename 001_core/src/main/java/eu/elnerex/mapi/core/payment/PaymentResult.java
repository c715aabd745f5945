/*
 * Converts a terminal response, seen through the Convertible interface, into a PaymentResult for
 * callers. Every factory starts from buildIt, which copies the shared fields; success adds card
 * details, failure adds error code and text, and the previousPayment variants replace the request
 * id and state with those of an earlier transaction. Instances are made only through these
 * factories, because the constructor is protected.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.requests.ResultState;

import java.math.BigDecimal;
import java.util.Currency;

public class PaymentResult extends Result {

    private String paymentSTAN;
    private String terminalId;
    private Money amount;
    private String timestamp;
    private String acquirerId;
    private String requestId;
    private PaymentCard card;
    private String receiptNumber;
    private String merchantId;
    private String cardHolderAuthentication;
    private String authorisationType;
    private String approvalCode;

    protected PaymentResult() {}

    public String paymentSTAN() {
        return paymentSTAN;
    }

    public String terminalId() {
        return terminalId;
    }

    public String acquirerId() {
        return acquirerId;
    }

    public String timestamp() {
        return timestamp;
    }

    public Money amount() {
        return amount;
    }

    public String receiptNumber() {
        return receiptNumber;
    }

    public PaymentCard card() {
        return card;
    }

    public String merchantId() {
        return merchantId;
    }

    public String cardHolderAuthentication() {
        return cardHolderAuthentication;
    }

    public String authorisationType() {
        return authorisationType;
    }

    public String approvalCode() {
        return approvalCode;
    }

    /**
     * Failure results carry no card; the state is the overallResult() value already copied by
     * buildIt.
     */
    public static PaymentResult failure(Convertible response) {
        PaymentResult result = buildIt(response);
        result.errorCode = response.errorCode();
        result.errorText = response.errorText();
        return result;
    }

    /**
     * Unlike failure, the state is recomputed by ResultState.from over originalResult(), and
     * requestId is replaced by originalRequestId(), so the result describes the earlier payment
     * rather than the current request.
     */
    public static PaymentResult previousPaymentFailure(Convertible response) {
        PaymentResult result = buildIt(response);
        result.errorCode = response.errorCode();
        result.errorText = response.errorText();
        result.requestId = response.originalRequestId();
        result.state = ResultState.from(response.originalResult());
        return result;
    }

    /**
     * Built on success, so card details are included; error code and text stay null, and state and
     * request id are then overwritten from the original transaction.
     */
    public static PaymentResult previousPaymentSuccess(Convertible response) {
        PaymentResult result = success(response);
        result.state = ResultState.from(response.originalResult());
        result.requestId = response.originalRequestId();
        return result;
    }

    public static PaymentResult success(Convertible response) {
        // A fresh builder per call, since PaymentCard.Builder hands out its single instance once
        // and then drops it.
        PaymentCard card = PaymentCard.newBuilder()
                .cardCircuit(response.cardCircuit())
                .pan(response.cardPAN())
                .panHash(response.panHash())
                .expiryDate(response.expiryDate())
                .build();

        PaymentResult result = buildIt(response);
        result.card = card;
        return result;
    }

    private static PaymentResult buildIt(Convertible response) {
        PaymentResult result = new PaymentResult();
        result.receiptNumber = response.receiptNumber();
        // overallResult already supplies a ResultState, whereas originalResult is a string that
        // the previousPayment factories pass through ResultState.from.
        result.state = response.overallResult();
        result.paymentSTAN = response.stan();
        result.terminalId = response.terminalId();
        // Money is built only when both value and currency are present; if either is null, amount
        // is null, e.g. value 12.50 with no currency gives no amount.
        result.amount = (response.value() != null && response.currency() != null) ? new Money(response.value(), response.currency()) : null;
        result.timestamp = response.timestamp();
        result.acquirerId = response.acquirerId();
        result.requestId = response.requestId();
        result.merchantId = response.merchantId();
        result.cardHolderAuthentication = response.cardHolderAuthentication();
        result.authorisationType = response.authorisationType();
        result.approvalCode = response.approvalCode();
        return result;
    }

    public String requestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "PaymentResult{" +
                "paymentSTAN='" + paymentSTAN + '\'' +
                ", terminalId='" + terminalId + '\'' +
                ", amount=" + amount +
                ", timestamp='" + timestamp + '\'' +
                ", acquirerId='" + acquirerId + '\'' +
                ", requestId='" + requestId + '\'' +
                ", card=" + card +
                ", receiptNumber='" + receiptNumber + '\'' +
                ", merchantId='" + merchantId + '\'' +
                ", cardHolderAuthentication='" + cardHolderAuthentication + '\'' +
                ", authorisationType='" + authorisationType + '\'' +
                ", approvalCode='" + approvalCode + '\'' +
                "} " + super.toString();
    }

    /**
     * Read-only view of a terminal response; in this class the original* methods are read only by
     * the previousPayment factories, to describe an earlier transaction.
     */
    public interface Convertible {
        String originalResult();
        String originalRequestId();
        String errorCode();
        String errorText();
        ResultState overallResult();
        String stan();
        String terminalId();
        BigDecimal value();
        Currency currency();
        String timestamp();
        String acquirerId();
        String requestId();
        String cardCircuit();
        String cardPAN();
        String panHash();
        String expiryDate();
        String receiptNumber();
        String merchantId();
        String cardHolderAuthentication();
        String authorisationType();
        String approvalCode();
    }
}
