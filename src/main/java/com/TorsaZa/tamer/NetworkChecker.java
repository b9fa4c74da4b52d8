package com.TorsaZa.tamer;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network, from its network interfaces.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    // A network is available when an interface other than loopback is up
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration counts as no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Up is enough. Whether the interface reaches anything beyond the device is not
                // checked.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces to read
        }
        return false;
    }
}
