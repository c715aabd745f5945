package eu.elnerex.mapi.core.payment;

/**
 * PaymentCard holds all card information that a terminal decided to share with MPA.
 */
public class PaymentCard {

    private String cardCircuit;
    private String pan;
    private String panHash;
    private String expiryDate;

    /**
     * The card circuits a merchant has contracts. It represents the brand name or the card name.
     *
     * @return A brand. For example: VISA, MASTERCARD, MAESTRO
     */
    public String cardCircuit() { return cardCircuit; }

    /**
     * An optionally masked PAN, otherwise called a card number. Depending on the merchants security rules and
     * compliancy, it may be masked or not.
     *
     * @return PAN value, which may be masked, e.g. ************9999 or 723*********982
     */
    public String pan() { return pan; }

    /**
     * Card expiry date, otherwise marked "Vervaldatum" on debit cards.
     *
     * @return date when the card expires.
     */
    public String expiryDate() { return expiryDate; }

    public String panHash() { return panHash; }

    /**
     * Private, so cards come only from Builder. Fields stay null when their setter is never
     * called.
     */
    private PaymentCard() {}

    /**
     * As the class is immutable, we use the Builder pattern to build up an object before delivering it.
     *
     * @return builder instance that is used to construct the object
     * @see Builder
     */
    public static Builder newBuilder() { return new Builder(); }

    /**
     * Builder pattern is used for building a PaymentCard. Even though there are just a few parameters in the PaymentCard,
     * Builder is probably the most readable way of building it.
     */
    public static class Builder {
        /**
         * The builder fills one shared instance directly rather than copying fields at build().
         */
        private PaymentCard instance = new PaymentCard();

        public Builder cardCircuit(String cardCircuit) {
            instance.cardCircuit = cardCircuit;
            return this;
        }

        public Builder pan(String pan) {
            instance.pan = pan;
            return this;
        }

        public Builder panHash(String panHash) {
            instance.panHash = panHash;
            return this;
        }

        public Builder expiryDate(String expiryDate) {
            instance.expiryDate = expiryDate;
            return this;
        }

        public PaymentCard build() {
            // After build(), a second build() returns null and any setter throws
            // NullPointerException. Each builder yields one card.
            PaymentCard result = instance;
            instance = null; // used to prevent multiple build()
            return result;
        }
    }

    @Override
    public String toString() {
        // pan and panHash are printed exactly as held, whether masked or not.
        return "PaymentCard{" +
                "cardCircuit=" + cardCircuit +
                ", pan='" + pan + '\'' +
                ", panHash='" + panHash + '\'' +
                ", expiryDate='" + expiryDate + '\'' +
                '}';
    }
}
