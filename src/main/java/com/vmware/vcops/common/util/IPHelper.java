package com.vmware.vcops.common.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Finds the address under which other systems reach this one.
 */
public final class IPHelper {

    private static final Logger logger = Logger.getLogger(IPHelper.class);

    private IPHelper() {
    }

    /**
     * The address of the local host name when it is not a loopback address, else the first
     * non-loopback address of an interface that is up, else the loopback address.
     */
    public static String determineLocalSystemAddress() {
        try {
            InetAddress local = InetAddress.getLocalHost();
            if (!local.isLoopbackAddress()) {
                return local.getHostAddress();
            }
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            return local.getHostAddress();
        } catch (UnknownHostException | SocketException e) {
            logger.warn("Cannot determine the address of the local system: " + e);
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
