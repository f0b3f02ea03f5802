package com.vmware.vcops.auth.server.util;

/**
 * Helpers of the authorization subsystem.
 */
public final class AuthUtils {

    private AuthUtils() {
    }

    /** The URL of a virtualization manager given as a URL or as a host: https for a host. */
    public static String getVcHttpUrl(String vcUrl) {
        if (vcUrl == null || vcUrl.contains("://")) {
            return vcUrl;
        }
        return "https://" + vcUrl;
    }
}
