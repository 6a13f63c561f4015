package com.amazon.sct.nosqlextractor;

import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class IpUtil {

    private IpUtil() {
    }

    /**
     * A null node is never local.
     */
    public static boolean isLocalHost(NodeInfo node) {
        return node != null && isLocalHost(node.getIp());
    }

    /**
     * An address is local when it is bound to one of this machine's network interfaces.
     */
    public static boolean isLocalHost(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        try {
            // getByName also resolves host names, so a name that resolves to a local address
            // counts as local; an unknown host throws UnknownHostException, an IOException, and
            // gives false.
            return NetworkInterface.getByInetAddress(InetAddress.getByName(ip)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The first address of this machine's interfaces that is not a loopback one, else the loopback.
     */
    public static String getPublicIP() throws IOException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                // Link-local addresses are skipped as well; the first address left, in interface
                // order, wins, whether IPv4 or IPv6.
                if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
