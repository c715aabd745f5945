/*
 * Deserialized form of the terminal's CardServiceResponse, mapped by Simple XML paths into flat
 * fields that plain accessors return. Amount, currency, error code and text, card PAN, circuit,
 * expiry date, terminal and authorisation data, PAN hash and the original request header are taken
 * from nested elements and attributes. Every mapped field except value is marked optional, so
 * absent parts stay null; cardPAN() and currency() add fallbacks over the raw text.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.payment.PaymentResult;

import java.math.BigDecimal;
import java.util.Currency;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

public class CardServiceResponse extends Response implements PaymentResult.Convertible {

    @Path("Tender/TotalAmount")
    @Text
    private BigDecimal value;
    @Attribute(name = "Currency", required = false)
    @Path("Tender/TotalAmount")
    private String currency;
    /**
     * ElmeErrorCode and ElmeErrorText are attributes of the root element itself.
     */
    @Attribute(name = "ElmeErrorCode", required = false)
    private String errorCode;
    @Attribute(name = "ElmeErrorText", required = false)
    private String errorText;
    /**
     * One of two sources for the PAN, next to the CardValue/CardPAN element; cardPAN() picks
     * between them.
     */
    @Attribute(name = "CardPAN", required = false)
    @Path("Tender/Authorisation")
    private String tenderAuthorisationCardPan;
    @Element(name = "CardValue/CardPAN", required = false)
    private String cardPan;
    /**
     * Kept as the raw text; CardCircuit.from() can map it to a constant.
     */
    @Path("CardValue/CardCircuit")
    @Text(required = false)
    private String cardCircuit;
    @Path("CardValue/ExpiryDate")
    @Text(required = false)
    private String expiryDate;
    /**
     * STAN and TerminalID both come from attributes of the Terminal element.
     */
    @Attribute(name = "STAN", required = false)
    @Path("Terminal")
    private String stan;
    @Attribute(name = "TerminalID", required = false)
    @Path("Terminal")
    private String terminalId;
    @Attribute(name = "TimeStamp", required = false)
    @Path("Tender/Authorisation")
    private String timestamp;
    @Attribute(name = "AcquirerID", required = false)
    @Path("Tender/Authorisation")
    private String acquirerId;
    @Attribute(name = "Merchant", required = false)
    @Path("Tender/Authorisation")
    private String merchantId;
    @Attribute(name = "ApprovalCode", required = false)
    @Path("Tender/Authorisation")
    private String approvalCode;
    @Attribute(name = "AuthorisationType", required = false)
    @Path("Tender/Authorisation")
    private String authorisationType;
    @Attribute(name = "ReceiptNumber", required = false)
    @Path("Tender/Authorisation")
    private String receiptNumber;
    /**
     * Root RequestID attribute; CardReadStateMachine compares it with its own request to skip
     * replies to other requests.
     */
    @Attribute(name = "RequestID", required = false)
    private String requestId;
    @Path("PrivateData/HashData/PANHash")
    @Text(required = false)
    private String panHash;
    @Path("PrivateData/CardHolderAuthentication")
    @Text(required = false)
    private String cardHolderAuthentication;
    @Element(name = "OriginalHeader", required = false)
    private OriginalHeader originalHeader;

    /**
     * Requires the optional OriginalHeader element; without it originalHeader is null and this
     * call throws NullPointerException.
     */
    public String originalRequestId() {
        return originalHeader.requestID;
    }

    public OriginalHeader originalHeader() {
        return originalHeader;
    }

    public BigDecimal value() {
        return value;
    }

    public String panHash() {
        return panHash;
    }

    public String tenderAuthorisationCardPan() { return tenderAuthorisationCardPan; };

    /**
     * With both present the Tender/Authorisation value wins; with neither this returns null.
     */
    public String cardPAN() {
        if (tenderAuthorisationCardPan != null) return tenderAuthorisationCardPan;
        return cardPan;
    }

    public String requestId() {
        return requestId;
    }

    public String receiptNumber() {
        return receiptNumber;
    }

    public String cardCircuit() {
        return cardCircuit;
    }

    public String stan() {
        return stan;
    }

    public String errorCode() {
        return errorCode;
    }

    public String errorText() {
        return errorText;
    }

    public String terminalId() {
        return terminalId;
    }

    public String acquirerId() {
        return acquirerId;
    }

    public String expiryDate() {
        return expiryDate;
    }

    public String cardHolderAuthentication() {
        return cardHolderAuthentication;
    }

    public String timestamp() {
        return timestamp;
    }

    @Deprecated
    public String card() {
        // Same value as cardCircuit().
        return cardCircuit;
    }

    /**
     * Like originalRequestId(), needs OriginalHeader to be present.
     */
    public String originalResult() {
        return originalHeader.overallResult();
    }

    public String merchantId() {
        return merchantId;
    }

    public String authorisationType() {
        return authorisationType;
    }

    public String approvalCode() {
        return approvalCode;
    }

    /**
     * Converts the raw code with Currency.getInstance, so "EUR" yields the euro, while a code that
     * is not an ISO 4217 currency throws IllegalArgumentException and is returned as null.
     */
    public Currency currency() {
        // the Currency attribute is optional
        if (currency == null) {
            return null;
        }
        try {
            return Currency.getInstance(currency);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Header of the request this response answers; all four attributes are required, so an
     * OriginalHeader element lacking one fails to parse.
     */
    @Root(name = "OriginalHeader")
    public static class OriginalHeader {
        @Attribute(name = "RequestType")
        private RequestType requestType;
        @Attribute(name = "WorkstationID")
        private String workstationID;
        @Attribute(name = "RequestID")
        private String requestID;
        @Attribute(name = "OverallResult")
        private String overallResult;

        public RequestType requestType() {
            return requestType;
        }

        public String workstationID() {
            return workstationID;
        }

        public String requestID() {
            return requestID;
        }

        public String overallResult() {
            return overallResult;
        }
    }

    /**
     * Lists every mapped field, then appends the parent Response's own toString().
     */
    @Override
    public String toString() {
        return "CardServiceResponse{" +
                "value=" + value +
                ", currency='" + currency + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorText='" + errorText + '\'' +
                ", tenderAuthorisationCardPan='" + tenderAuthorisationCardPan + '\'' +
                ", cardPan='" + cardPan + '\'' +
                ", cardCircuit=" + cardCircuit +
                ", expiryDate='" + expiryDate + '\'' +
                ", stan='" + stan + '\'' +
                ", terminalId='" + terminalId + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", acquirerId='" + acquirerId + '\'' +
                ", receiptNumber='" + receiptNumber + '\'' +
                ", requestId='" + requestId + '\'' +
                ", panHash='" + panHash + '\'' +
                ", cardHolderAuthentication='" + cardHolderAuthentication + '\'' +
                ", originalHeader=" + originalHeader +
                "} " + super.toString();
    }
}
