// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A terminal's request to the POS: an Output to show, print or store, or an Input to ask for.
 */
@Root(name = "DeviceRequest")
public class DeviceRequest {

    @Attribute(name = "RequestID")
    public String requestId;

    @Element(name = "Output", required = false)
    public Output output;

    @Element(name = "Input", required = false)
    public Input input;

    public static class Output {
        @Attribute(name = "OutDeviceTarget")
        public String outDeviceTarget;

        @Attribute(name = "SignatureRequired", required = false)
        public boolean signatureRequired;

        @ElementList(inline = true, required = false, entry = "TextLine")
        public List<String> textLines = new ArrayList<>();
    }

    public static class Input {
        @Attribute(name = "InDeviceTarget")
        public String inDeviceTarget;
    }
}
