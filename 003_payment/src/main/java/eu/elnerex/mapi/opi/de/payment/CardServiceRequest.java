/*
 * Builds the CardServiceRequest messages sent to the terminal and maps them to XML through Simple
 * XML annotations. Each static factory sets the request type, workstation ID, POS data, a request
 * ID and the tunnel callback flag. The sale, refund and reversal factories start from
 * buildPaymentRequest, which adds the amount, currency and last receipt number and reuses the
 * payment's id as request ID; the other factories generate a new id. The single-use Builder fills
 * in missing POS data on build().
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.Id;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.opi.serialization.xml.SocketMode;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "CardServiceRequest")
public class CardServiceRequest extends Request {

    /**
     * Text of the TotalAmount element; the mapping is optional, so it may stay null when no amount
     * is given.
     */
    @Path("TotalAmount")
    @Text(required = false)
    private BigDecimal amount;
    @Attribute(name = "Currency", required = false)
    @Path("TotalAmount")
    private Currency currency;
    /**
     * Written as the STAN attribute of OriginalTransaction; only reversal() sets it, from the
     * payment's transaction ID.
     */
    @Attribute(name = "STAN", required = false)
    @Path("OriginalTransaction")
    protected String stan; //for reversal

    public String requestId() {
        return requestId;
    }

    /**
     * The POS data from buildPaymentRequest is replaced here with a fresh timestamp;
     * usePreSelectedCard is set only when true and is otherwise left at the POSData builder's
     * default.
     */
    public static CardServiceRequest sale(Payment payment, String workStationId, boolean usePreSelectedCard, SocketMode socketMode) {
        CardServiceRequest request = buildPaymentRequest(payment, workStationId, socketMode);
        request.requestType = RequestType.CARD_PAYMENT;

        POSData.Builder posDataBuilder = POSData.newBuilder().timestamp(new Date());
        if (usePreSelectedCard) {
            posDataBuilder.usePreSelectedCard(true);
        }
        request.posData = posDataBuilder.build();

        return request;
    }

    public static CardServiceRequest refund(Payment payment, String workStationId, SocketMode socketMode) {
        CardServiceRequest request = buildPaymentRequest(payment, workStationId, socketMode);
        request.requestType = RequestType.PAYMENT_REFUND;
        return request;
    }

    public static CardServiceRequest reversal(Payment payment, String workStationId, SocketMode socketMode) {
        CardServiceRequest request = buildPaymentRequest(payment, workStationId, socketMode);
        request.requestType = RequestType.PAYMENT_REVERSAL;
        request.stan = payment.transactionId();
        return request;
    }

    /**
     * A new request ID is generated, so the terminal's reply to an abort does not carry the ID of
     * the request being aborted.
     */
    public static CardServiceRequest abort(String workstationID, SocketMode socketMode) {
        return newBuilder()
                .workStationID(workstationID)
                .requestType(RequestType.ABORT_REQUEST)
                .posData(POSData.now())
                .requestId(Id.generate())
                .elmeTunnelCallback(SocketMode.SINGLE.equals(socketMode) ? "true" : "false")
                .build();
    }

    /**
     * Built on the private constructor rather than the Builder, so POS data and the request ID are
     * set by hand; no amount is sent.
     */
    public static CardServiceRequest repeatLastPayment(String workstationId, SocketMode socketMode) {
        CardServiceRequest request = new CardServiceRequest();
        request.requestType = RequestType.REPEAT_LAST_MESSAGE;
        request.workStationID = workstationId;
        request.elmeTunnelCallback = SocketMode.SINGLE.equals(socketMode) ? "true" : "false";
        request.posData = POSData.now();
        request.requestId = Id.generate();
        return request;
    }

    public static CardServiceRequest reprintLastTicket(String workstationId, SocketMode socketMode) {
        CardServiceRequest request = new CardServiceRequest();
        request.requestType = RequestType.TICKET_REPRINT;
        request.workStationID = workstationId;
        request.elmeTunnelCallback = SocketMode.SINGLE.equals(socketMode) ? "true" : "false";
        request.posData = POSData.now();
        request.requestId = Id.generate();
        return request;
    }

    /**
     * The chip flag goes into the private data; the generated request ID is what
     * CardReadStateMachine matches replies against.
     */
    public static CardServiceRequest cardRead(String workStationId, boolean chip, SocketMode mode) {
        CardServiceRequest request = new CardServiceRequest();
        request.requestType = RequestType.CARD_READ;
        request.elmeTunnelCallback = SocketMode.SINGLE.equals(mode) ? "true" : "false";
        request.privateData = PrivateData.cardReadBuilder().chip(chip).build();
        request.workStationID = workStationId;
        request.posData = Request.POSData.now();
        request.requestId = Id.generate();
        return request;
    }


    /**
     * Leaves the request type at the constructor's CARD_PAYMENT, and each caller sets its own type
     * afterwards. The tunnel callback flag is "true" only for SocketMode.SINGLE, and "false" for
     * any other mode or for null.
     */
    private static CardServiceRequest buildPaymentRequest(Payment payment, String workstationID, SocketMode socketMode) {
        return newBuilder()
                .amount(payment.amount())
                .workStationID(workstationID)
                .posData(POSData.now())
                .lastReceiptNumber(payment.lastReceiptNumber())
                .elmeTunnelCallback(SocketMode.SINGLE.equals(socketMode) ? "true" : "false")
                .requestId(payment.id())
                .build();
    }

    @Override
    public String toString() {
        return "CardPaymentRequest{" +
                "posData=" + posData +
                ", requestType=" + requestType +
                ", requestId=" + requestId +
                ", value=" + amount +
                ", currency=" + currency +
                '}';
    }

    /**
     * Private so requests come only from the factories and the Builder; defaulting to CARD_PAYMENT
     * means a Builder used without requestType() yields a card payment request.
     */
    private CardServiceRequest() {
        this.requestType = RequestType.CARD_PAYMENT;
    }

    public static CardServiceRequest.Builder newBuilder() {
        return new CardServiceRequest.Builder();
    }

    public static class Builder extends Request.Builder<CardServiceRequest.Builder, CardServiceRequest> {

        public Builder() {
            super(new CardServiceRequest());
        }

        /**
         * A null amount leaves both value and currency null, so TotalAmount carries neither.
         */
        public Builder amount(Money amount) {
            if (amount != null) {
                instance.amount = amount.value();
                instance.currency = amount.currency();
            }
            return this;
        }

        public Builder requestType(RequestType requestType) {
            instance.requestType = requestType;
            return this;
        }

        public Builder requestId(String requestId) {
            instance.requestId = requestId;
            return this;
        }

        /**
         * Adds a POS timestamp when none was set, then hands over the instance and clears the
         * builder's reference, so a second build() or any later setter call throws
         * NullPointerException.
         */
        public CardServiceRequest build() {
            if (instance.posData == null) {
                instance.posData = new POSData(new Date());
            }
            CardServiceRequest result = instance;
            instance = null;
            return result;
        }
    }
}
