package eu.elnerex.mapi.core.payment;

import java.util.Arrays;
import java.util.List;

/**
 * PaymentReceipt holds the list of lines that is the representation of a receipt. This is not direct
 * image or a PDF data, but just a list of lines that can be handled by the application itself and
 * then sent to printer for printing, shown to the user on the screen.
 * It may contain a signature byte data.
 */
public class PaymentReceipt {
    private List<String> lines;
    private byte[] customerSignature;

    public PaymentReceipt(List<String> lines, byte[] customerSignature) {
        this.lines = lines;
        this.customerSignature = customerSignature;
    }

    /**
     * customerSignature stays null with this constructor, and toString then prints null.
     */
    public PaymentReceipt(List<String> lines) {
        this.lines = lines;
    }

    /**
     * Returns the list and array as held, so changes made by callers show through.
     */
    public List<String> lines() {
        return lines;
    }

    public byte[] customerSignature() {
        return customerSignature;
    }

    @Override
    public String toString() {
        return "PaymentReceipt{" +
                "lines=" + lines +
                ", customerSignature=" + Arrays.toString(customerSignature) +
                '}';
    }
}
