// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.domain;

/**
 * A payment to run on the terminal: a sale, a refund, or a void of an earlier transaction.
 */
public final class Payment {

    public enum Type {
        SALE, REFUND, VOID
    }

    private Type type;
    private Money amount;
    private String transactionId;
    private String merchantReference;
    private Integer requestId;

    private Payment() {
    }

    public Type type() {
        return type;
    }

    public Money amount() {
        return amount;
    }

    /**
     * The STAN of the transaction that a void reverses.
     */
    public String transactionId() {
        return transactionId;
    }

    public String merchantReference() {
        return merchantReference;
    }

    /**
     * Null when none was given; the state machine then uses one of its own.
     */
    public Integer requestId() {
        return requestId;
    }

    public static class Builder {

        private final Payment instance = new Payment();

        public Builder initialiseAsSale(Money amount) {
            instance.type = Type.SALE;
            instance.amount = amount;
            return this;
        }

        public Builder initialiseAsRefund(Money amount) {
            instance.type = Type.REFUND;
            instance.amount = amount;
            return this;
        }

        public Builder initialiseAsVoid(Money amount, String transactionId) {
            instance.type = Type.VOID;
            instance.amount = amount;
            instance.transactionId = transactionId;
            return this;
        }

        public Builder merchantReference(String merchantReference) {
            instance.merchantReference = merchantReference;
            return this;
        }

        public Builder withRequestId(int requestId) {
            instance.requestId = requestId;
            return this;
        }

        public Payment build() {
            if (instance.type == null) {
                throw new IllegalStateException("Payment requires a type");
            }
            return instance;
        }
    }
}
