/*
 * STAND-IN for the SSO (single sign-on) identity server. It can't be had here: the manager it
 * gives knows no identity source and signs no one in.
 */
package com.vmware.vcops.auth.sso;

public final class SsoObjectFactory {

    /** The SSO manager: with no identity server, it is configured for none. */
    public static class SsoManager {
        public boolean isConfigured() {
            return false;
        }
    }

    private static final SsoManager ssoManager = new SsoManager();

    private SsoObjectFactory() {
    }

    public static SsoManager getSsoManager() {
        return ssoManager;
    }
}
