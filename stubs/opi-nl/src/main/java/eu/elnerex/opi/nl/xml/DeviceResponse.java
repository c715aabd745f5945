// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The POS's answer to one DeviceRequest: it echoes the RequestID and the device target.
 */
@Root(name = "DeviceResponse")
@Namespace(reference = "http://www.nrf-arts.org/IXRetail/namespace")
public class DeviceResponse {

    @Attribute(name = "RequestType")
    private String requestType;

    @Attribute(name = "RequestID")
    private String requestId;

    @Attribute(name = "WorkStationID", required = false)
    private String workStationId;

    @Attribute(name = "OverallResult")
    private String overallResult = "Success";

    @Element(name = "Output", required = false)
    private Output output;

    @Element(name = "Input", required = false)
    private Input input;

    public static DeviceResponse output(String requestId, String workStationId, String outDeviceTarget) {
        DeviceResponse response = new DeviceResponse("Output", requestId, workStationId);
        response.output = new Output();
        response.output.outDeviceTarget = outDeviceTarget;
        return response;
    }

    public static DeviceResponse input(String requestId, String workStationId, String inDeviceTarget) {
        DeviceResponse response = new DeviceResponse("Input", requestId, workStationId);
        response.input = new Input();
        response.input.inDeviceTarget = inDeviceTarget;
        return response;
    }

    private DeviceResponse(String requestType, String requestId, String workStationId) {
        this.requestType = requestType;
        this.requestId = requestId;
        this.workStationId = workStationId;
    }

    static class Output {
        @Attribute(name = "OutDeviceTarget")
        private String outDeviceTarget;

        @Attribute(name = "OutResult")
        private String outResult = "Success";
    }

    static class Input {
        @Attribute(name = "InDeviceTarget")
        private String inDeviceTarget;

        @Attribute(name = "InResult")
        private String inResult = "Success";
    }
}
