// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.xml;

import eu.elnerex.opi.nl.domain.Payment;

import org.simpleframework.xml.Root;

@Root(name = "CardServiceRequest")
public class CardServiceRequest extends Request {

    public CardServiceRequest(String requestType, String requestId, String workStationId, Payment payment) {
        super(requestType, requestId, workStationId, payment);
    }
}
