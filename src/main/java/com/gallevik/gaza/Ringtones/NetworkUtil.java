/*
 * Reports whether any network interface is up and is not loopback, as a quick check for being
 * online.
 */
package com.gallevik.gaza.Ringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtil {
    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to read: treated as offline
        }
        // Reached when no interface is up and non-loopback, or when the interface list could not
        // be read.
        return false;
    }
}
