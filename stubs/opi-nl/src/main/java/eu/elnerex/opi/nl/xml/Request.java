// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.xml;

import eu.elnerex.opi.nl.domain.Payment;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Text;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fields of a CardServiceRequest and a ServiceRequest.
 */
@Namespace(reference = "http://www.nrf-arts.org/IXRetail/namespace")
public abstract class Request {

    @Attribute(name = "RequestType")
    private String requestType;

    @Attribute(name = "RequestID")
    private String requestId;

    @Attribute(name = "WorkStationID", required = false)
    private String workStationId;

    @Path("POSdata")
    @Element(name = "POSTimeStamp")
    private String posTimeStamp;

    @Path("TotalAmount")
    @Text(required = false)
    private BigDecimal amount;

    @Path("TotalAmount")
    @Attribute(name = "Currency", required = false)
    private String currency;

    @Path("OriginalTransaction")
    @Attribute(name = "STAN", required = false)
    private String originalStan;

    @Path("PrivateData")
    @Element(name = "MerchantReference", required = false)
    private String merchantReference;

    Request(String requestType, String requestId, String workStationId, Payment payment) {
        this.requestType = requestType;
        this.requestId = requestId;
        this.workStationId = workStationId;
        this.posTimeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        if (payment != null) {
            if (payment.amount() != null) {
                this.amount = payment.amount().value();
                this.currency = payment.amount().currencyCode();
            }
            this.originalStan = payment.transactionId();
            this.merchantReference = payment.merchantReference();
        }
    }
}
