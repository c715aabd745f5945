/*
 * Builds the XML reply that acknowledges a terminal's DeviceRequest for output. from() copies the
 * request's ID and its output device target, adds the caller's workstation ID and a fixed
 * "Success" output result. The Simple XML annotations map the fields to DeviceResponse attributes
 * and an Output element.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.opi.terminal.DeviceTarget;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "DeviceResponse")
@NamespaceList({
      @Namespace(reference = "http://www.nrf-arts.org/IXRetail/namespace")
})
public class DeviceResponse {
   @Attribute(name = "RequestID")
   private String requestId;

   // from() never sets this field, so Simple XML writes the empty value "Output" in its place;
   // OverallResult below works the same way with "Success".
   @Attribute(name = "RequestType", empty = "Output")
   private RequestType requestType;

   @Attribute(name = "OverallResult", empty = "Success")
   private String overallResult;

   @Attribute(name = "WorkStationID", required = false)
   protected String workStationID;

   @Element(name = "Output")
   private Output output;

   public static class Output {
      @Attribute(name = "OutDeviceTarget")
      private DeviceTarget outDeviceTarget;

      @Attribute(name = "OutResult")
      private String result;

      public Output(final DeviceTarget outDeviceTarget, final String result) {
         this.outDeviceTarget = outDeviceTarget;
         this.result = result;
      }
   }

   public static DeviceResponse from(final DeviceRequest request, final String workStationID) {
      DeviceResponse response = new DeviceResponse();
      response.requestId = request.requestId();
      response.workStationID = workStationID;
      response.output = new Output(request.output().deviceTarget(), "Success");
      return response;
   }
}
