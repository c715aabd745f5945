// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.xml;

import eu.elnerex.opi.nl.domain.PaymentCard;
import eu.elnerex.opi.nl.domain.PaymentDetails;
import eu.elnerex.opi.nl.domain.Reconciliation;
import eu.elnerex.opi.nl.domain.Result;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Text;

import java.math.BigDecimal;

/**
 * A terminal's closing CardServiceResponse or ServiceResponse.
 */
public class Response {

    @Attribute(name = "RequestID", required = false)
    public String requestId;

    @Attribute(name = "OverallResult", required = false)
    private String overallResult;

    @Path("Terminal")
    @Attribute(name = "TerminalID", required = false)
    private String terminalId;

    @Path("Terminal")
    @Attribute(name = "STAN", required = false)
    private String stan;

    @Path("Tender/TotalAmount")
    @Text(required = false)
    private BigDecimal amount;

    @Path("Tender/TotalAmount")
    @Attribute(name = "Currency", required = false)
    private String currency;

    @Path("Tender/Authorisation")
    @Attribute(name = "TimeStamp", required = false)
    private String timestamp;

    @Path("Tender/Authorisation")
    @Attribute(name = "AcquirerID", required = false)
    private String acquirerId;

    @Path("Tender/Authorisation")
    @Attribute(name = "Merchant", required = false)
    private String merchantId;

    @Path("Tender/Authorisation")
    @Attribute(name = "ApprovalCode", required = false)
    private String approvalCode;

    @Path("Tender/Authorisation")
    @Attribute(name = "CardPAN", required = false)
    private String authorisationCardPan;

    @Path("CardValue")
    @Element(name = "CardCircuit", required = false)
    private String cardCircuit;

    @Path("CardValue")
    @Element(name = "CardPAN", required = false)
    private String cardPan;

    @Path("CardValue")
    @Element(name = "ExpiryDate", required = false)
    private String expiryDate;

    @Element(name = "OriginalHeader", required = false)
    private OriginalHeader originalHeader;

    @Element(name = "Reconciliation", required = false)
    private ReconciliationElement reconciliation;

    static class OriginalHeader {
        @Attribute(name = "RequestID", required = false)
        private String requestId;

        @Attribute(name = "OverallResult", required = false)
        private String overallResult;
    }

    static class ReconciliationElement {
    }

    /**
     * State is the OverallResult. A RepeatLastMessage response reports the original transaction
     * as the last payment result, with the state and request id from its OriginalHeader.
     */
    public Result toResult() {
        Result lastPaymentResult = originalHeader == null ? null
                : new Result(originalHeader.overallResult, paymentDetails(originalHeader.requestId), null, null);
        return new Result(overallResult, paymentDetails(requestId), lastPaymentResult,
                reconciliation == null ? null : new Reconciliation());
    }

    private PaymentDetails paymentDetails(String detailsRequestId) {
        if (amount == null && stan == null) {
            return null;
        }
        PaymentCard card = cardCircuit == null && cardPan == null && authorisationCardPan == null ? null
                : new PaymentCard(cardCircuit, authorisationCardPan != null ? authorisationCardPan : cardPan, expiryDate);
        return new PaymentDetails(detailsRequestId, stan, terminalId, amount, currency, timestamp, acquirerId,
                merchantId, approvalCode, card);
    }
}
