// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.domain;

import java.math.BigDecimal;

/**
 * The transaction details that a terminal response carries.
 */
public final class PaymentDetails {

    private final String requestId;
    private final String stan;
    private final String terminalId;
    private final BigDecimal amount;
    private final String currency;
    private final String timestamp;
    private final String acquirerId;
    private final String merchantId;
    private final String approvalCode;
    private final PaymentCard paymentCard;

    public PaymentDetails(String requestId, String stan, String terminalId, BigDecimal amount, String currency,
                          String timestamp, String acquirerId, String merchantId, String approvalCode,
                          PaymentCard paymentCard) {
        this.requestId = requestId;
        this.stan = stan;
        this.terminalId = terminalId;
        this.amount = amount;
        this.currency = currency;
        this.timestamp = timestamp;
        this.acquirerId = acquirerId;
        this.merchantId = merchantId;
        this.approvalCode = approvalCode;
        this.paymentCard = paymentCard;
    }

    public String requestId() {
        return requestId;
    }

    public String stan() {
        return stan;
    }

    public String terminalId() {
        return terminalId;
    }

    public BigDecimal amount() {
        return amount;
    }

    /**
     * The ISO 4217 code, e.g. "EUR".
     */
    public String currency() {
        return currency;
    }

    public String timestamp() {
        return timestamp;
    }

    public String acquirerId() {
        return acquirerId;
    }

    public String merchantId() {
        return merchantId;
    }

    public String approvalCode() {
        return approvalCode;
    }

    public PaymentCard paymentCard() {
        return paymentCard;
    }
}
