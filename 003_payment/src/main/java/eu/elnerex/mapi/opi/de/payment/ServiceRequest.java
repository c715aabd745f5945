/*
 * Factory methods for the OPI ServiceRequest message: login status, reconciliation with closure,
 * initialisation and card reader status query. Each builds a new request with the current time as
 * POS data, the given workstation ID and a fresh ID from Id.generate().
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.Id;
import eu.elnerex.mapi.opi.serialization.xml.SocketMode;

import org.simpleframework.xml.Root;

@Root(name="ServiceRequest")
public class ServiceRequest extends Request {

   public static ServiceRequest status(final String workstationId, final SocketMode socketMode) {
      ServiceRequest target = new ServiceRequest();
      // STATUS carries the text "Login".
      target.requestType = RequestType.STATUS;
      target.posData = POSData.now();
      // ElmeTunnelCallback is "true" only for SocketMode.SINGLE. Any other mode gives "false", and
      // so does a null mode, since SINGLE.equals(null) is false. The same rule repeats in each
      // factory.
      target.elmeTunnelCallback = SocketMode.SINGLE.equals(socketMode) ? "true" : "false";
      target.workStationID = workstationId;
      target.requestId = Id.generate();
      return target;
   }

   public static ServiceRequest reconciliationWithClosure(final String workstationId, final SocketMode socketMode) {
      ServiceRequest target = new ServiceRequest();
      target.requestType = RequestType.RECONCILIATION_WITH_CLOSURE;
      target.elmeTunnelCallback = SocketMode.SINGLE.equals(socketMode) ? "true" : "false";
      target.posData = POSData.now();
      target.workStationID = workstationId;
      target.requestId = Id.generate();
      return target;
   }

   public static ServiceRequest initialisation(final String workstationId, final SocketMode socketMode) {
      ServiceRequest target = new ServiceRequest();
      target.requestType = RequestType.INITIALISATION;
      target.elmeTunnelCallback = SocketMode.SINGLE.equals(socketMode) ? "true" : "false";
      target.posData = POSData.now();
      target.workStationID = workstationId;
      target.requestId = Id.generate();
      return target;
   }

   /**
    * Uses STATUS_QUERY, a different request type from status() and its Login type.
    */
   public static ServiceRequest cardReaderStatus(final String workstationId, final SocketMode socketMode) {
      ServiceRequest target = new ServiceRequest();
      target.requestType = RequestType.STATUS_QUERY;
      target.elmeTunnelCallback = SocketMode.SINGLE.equals(socketMode) ? "true" : "false";
      target.posData = POSData.now();
      target.workStationID = workstationId;
      target.requestId = Id.generate();
      return target;
   }
}
