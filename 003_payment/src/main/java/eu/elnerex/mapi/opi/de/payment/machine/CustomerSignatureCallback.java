/*
 * Single-method callback that hands signature data over as raw bytes.
 */
package eu.elnerex.mapi.opi.de.payment.machine;

public interface CustomerSignatureCallback {
    void signature(byte[] signature);
}
