/*
 * Deserialized form of a terminal DeviceRequest carrying output for the cashier display or a
 * printer. Simple XML fills the required RequestID attribute and Output element and the optional
 * POPID; Output carries the text lines and their target device. The three predicates compare that
 * target with the cashier display, printer and printer receipt, and CardReadStateMachine shows the
 * lines and answers with a DeviceResponse.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.opi.terminal.DeviceTarget;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "DeviceRequest")
@NamespaceList(
        @Namespace(reference = "http://www.nrf-arts.org/IXRetail/namespace")
)
public class DeviceRequest {
    @Attribute(name = "RequestID")
    private String requestId;
    @Element(name = "Output")
    private Output output;
    @Attribute(name = "POPID", required = false)
    protected String popId;

    private boolean printerOut;
    private boolean printerReceiptOutput;

    public DeviceRequest() {
    }

    /**
     * For parsed requests the required mapping ensures Output and its deviceTarget are present, so
     * equals() has a non-null receiver; an instance made with the no-arg constructor has no
     * Output.
     */
    public boolean isDisplayOut() {
        return output.deviceTarget.equals(DeviceTarget.CASHIER_DISPLAY);
    }

    public boolean isPrinterOut() {
        return output.deviceTarget.equals(DeviceTarget.PRINTER);
    }

    public boolean isPrinterReceiptOutput() {
        return output.deviceTarget.equals(DeviceTarget.PRINTER_RECEIPT);
    }

    public Output output() {
        return output;
    }

    public String requestId() {
        return requestId;
    }

    @Root(name = "Output")
    public static class Output {
        @ElementList(inline = true, required = false, entry = "TextLine")
        private List<String> textLines = new ArrayList<>();

        @Attribute(name = "OutDeviceTarget")
        private DeviceTarget deviceTarget;

        public Output() {
        }

        public List<String> textLines() {
            return textLines;
        }

        public DeviceTarget deviceTarget() {
            return this.deviceTarget;
        }

        @Override
        public String toString() {
            return "Output{" +
                    "textLines=" + textLines +
                    ", deviceTarget='" + deviceTarget + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "DeviceRequest{" +
                "output=" + output +
                ", popId='" + popId + '\'' +
                '}';
    }
}
