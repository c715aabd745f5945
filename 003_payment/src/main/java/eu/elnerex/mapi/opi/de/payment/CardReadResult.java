/*
 * Holds the data of one card read, filled only through a single-use Builder whose setters write
 * straight into one instance. CardReadStateMachine sets only the circuit and expiry date, so the
 * three track fields stay null in its results.
 */
package eu.elnerex.mapi.opi.de.payment;

public class CardReadResult {

    private String cardCircuit;
    private String expiryDate;
    private String track1;
    private String track2;
    private String track3;

    public String cardCircuit() {
        return cardCircuit;
    }


    public String expiryDate() {
        return expiryDate;
    }

    public String track1() {
        return track1;
    }

    public String track2() {
        return track2;
    }

    public String track3() {
        return track3;
    }

    /**
     * Private so instances come only from newBuilder(); nothing outside the Builder can set the
     * fields.
     */
    private CardReadResult() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private CardReadResult instance = new CardReadResult();


        public Builder cardCircuit(String cardCircuit) {
            instance.cardCircuit = cardCircuit;
            return this;
        }

        public Builder expiryDate(String date) {
            instance.expiryDate = date;
            return this;
        }

        public Builder track1(String track1) {
            instance.track1 = track1;
            return this;
        }

        public Builder track2(String track2) {
            instance.track2 = track2;
            return this;
        }

        public Builder track3(String track3) {
            instance.track3 = track3;
            return this;
        }

        /**
         * Hands over the built instance and drops the builder's reference, so later builder calls
         * cannot change the result; any setter or build() call after this throws
         * NullPointerException.
         */
        public CardReadResult build() {
            CardReadResult result = instance;
            instance = null;
            return result;
        }
    }

    @Override
    public String toString() {
        return "CardReadResult{" +
                "cardCircuit=" + cardCircuit +
                ", expiryDate='" + expiryDate + '\'' +
                ", track1='" + track1 + '\'' +
                ", track2='" + track2 + '\'' +
                ", track3='" + track3 + '\'' +
                '}';
    }
}
