package com.cyritix.wakeupringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells, without a Context, whether the device has a network.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The null check lets a platform that returns no enumeration count as having no
            // network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure while listing the interfaces counts as no network, so the method returns
            // false.
            e.printStackTrace();
        }
        return false;
    }
}
