/*
 * Derives a workstation ID of at most 16 characters, preferring the hex MAC address of the first
 * network interface that reports one and otherwise falling back to a random UUID-based string.
 */
package eu.elnerex.mapi.core;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.UUID;

/**
 * Workstation provides a helper to trying to discover the host workstation's ID.
 */
public class Workstation {

    /**
     * Tries to discover the workstation that's running the application.
     * @return Workstation ID string for the current workstation.
     */
    public static String id() {
        String workstationId = null;

        Enumeration<NetworkInterface> nets = null;
        try {
            nets = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            workstationId = randomString();
        }

        if (nets != null) {
            for (NetworkInterface networkInterface : Collections.list(nets)) {
                try {
                    byte[] mac = networkInterface.getHardwareAddress();
                    // Null or single-byte addresses are skipped; an interface that throws sets a
                    // random ID but the loop goes on, so a later interface with a usable address
                    // still replaces it.
                    if (mac != null && mac.length > 1) {
                        StringBuilder sb = new StringBuilder();
                        for (byte aMac : mac) {
                            // Each byte becomes two uppercase hex digits, negative bytes included,
                            // e.g. 0x0A gives "0A", so a six-byte MAC yields 12 characters.
                            sb.append(String.format("%02X", aMac));
                        }
                        workstationId = sb.toString();
                        break;
                    }
                } catch (SocketException e) {
                    workstationId = randomString();
                }
            }
        }

        if (workstationId == null) {
            workstationId = randomString();
        }

        // Caps the length at 16: a 12-character MAC is kept whole, while a 32-character random
        // string is cut to its first 16.
        return workstationId.substring(0, workstationId.length() < 16 ? workstationId.length() : 16);
    }

    public static String randomString() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
}
