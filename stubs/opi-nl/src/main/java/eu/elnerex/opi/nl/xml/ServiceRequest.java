// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.xml;

import org.simpleframework.xml.Root;

@Root(name = "ServiceRequest")
public class ServiceRequest extends Request {

    public ServiceRequest(String requestType, String requestId, String workStationId) {
        super(requestType, requestId, workStationId, null);
    }
}
