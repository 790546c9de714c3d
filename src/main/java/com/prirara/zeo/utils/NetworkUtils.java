/*
 * Works out which local IPv4 address to advertise and picks random ports. getLocalIp tries the
 * route toward AppConfig.serverAddress first, then scans the interfaces, then falls back to
 * loopback; randomPort draws from one shared Random.
 */
package com.prirara.zeo.utils;

import com.prirara.zeo.ui.generic.AppConfig;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Random;

public final class NetworkUtils {

    private static final Random random = new Random();

    /**
     * The local IPv4 address of the route to the SIP server, else the first non-loopback IPv4
     * address, else "127.0.0.1".
     */
    public static String getLocalIp() {
        try {
            DatagramSocket socket = new DatagramSocket();
            try {
                // Connecting a UDP socket sends no packet; it only fixes the local address for
                // that route. split drops any ":port" suffix, so "host:5060" resolves just host.
                socket.connect(new InetSocketAddress(AppConfig.serverAddress.split(":")[0], 9));
                InetAddress local = socket.getLocalAddress();
                if (local instanceof Inet4Address && !local.isAnyLocalAddress())
                    return local.getHostAddress();
            } finally {
                socket.close();
            }
        } catch (Exception e) {
        }
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                    if (address instanceof Inet4Address && !address.isLoopbackAddress())
                        return address.getHostAddress();
        } catch (Exception e) {
        }
        return "127.0.0.1";
    }

    /** A random port from min to max, both included. */
    public static int randomPort(int min, int max) {
        // Example: min 40000 and max 40009 give nextInt(10), so 40000 to 40009; max below min
        // makes the bound non-positive and nextInt throws.
        return min + random.nextInt(max - min + 1);
    }
}
