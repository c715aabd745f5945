/*
 * Immutable description of a payment request (sale, refund or void) assembled through Builder.
 * Only the type is mandatory; amount, transaction id, receipt number and merchant reference may
 * all stay null. When no request id is supplied, build() generates one, so every built Payment
 * carries an id.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Id;

import net.jcip.annotations.Immutable;

/**
 * Fields are final and set once by the private constructor, so Builder is the only way to create
 * an instance.
 */
@Immutable
public class Payment {

    private final String requestId;
    private final Type type;
    private final Money amount;
    private final String transactionId;
    private final String lastReceiptNumber;
    private final String merchantReference;

    private Payment(String requestId, Type type, Money amount, String transactionId, String lastReceiptNumber,
                    String merchantReference) {
        this.requestId = requestId;
        this.type = type;
        this.amount = amount;
        this.transactionId = transactionId;
        this.lastReceiptNumber = lastReceiptNumber;
        this.merchantReference = merchantReference;
    }

    public Money amount() {
        return amount;
    }

    /**
     * Returns the request id, which build() fills with a generated 32-character hex string when
     * none was given.
     */
    public String id() {
        return requestId;
    }

    public Type type() {
        return type;
    }

    public String transactionId() {
        return transactionId;
    }

    public String lastReceiptNumber() {
        return lastReceiptNumber;
    }

    public String getMerchantReference() {
        return merchantReference;
    }

    @Override
    public String toString() {
        return "Payment{" +
                "requestId=" + requestId +
                ", type=" + type +
                ", value=" + amount +
                ", transactionId='" + transactionId + '\'' +
                '}';
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private Type type;
        private String transactionId;
        private Money amount;
        private String lastReceiptNumber;
        private String requestId;
        private String merchantReference;

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder transactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        public Builder amount(Money amount) {
            this.amount = amount;
            return this;
        }

        public Builder lastReceiptNumber(String lastReceiptNumber) {
            this.lastReceiptNumber = lastReceiptNumber;
            return this;
        }

        public Builder requestId(String id) {
            this.requestId = id;
            return this;
        }

        public Builder merchantReference(String merchantReference) {
            this.merchantReference = merchantReference;
            return this;
        }

        /**
         * A missing type fails with IllegalStateException before any object is made; the other
         * fields are passed through unchecked.
         */
        public Payment build() {
            if (type == null) {
                throw new IllegalStateException("Payment requires a type");
            }

            if (requestId == null) {
                // The generated id is stored back in the builder, so calling build() again on the
                // same builder reuses that id rather than making a new one.
                requestId = Id.generate();
            }

            return new Payment(
                    requestId,
                    type,
                    amount,
                    transactionId,
                    lastReceiptNumber,
                    merchantReference);
        }
    }

    public enum Type {
        SALE, REFUND, VOID
    }
}
