package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;

/**
 * The outcome of testing a notification plugin. When the plugin's server is not trusted, the
 * result carries its certificate chain instead of an error, for the user to accept.
 */
public class NotificationPluginResult extends PlatformResult {

    private static final long serialVersionUID = 3979031566302286517L;

    private boolean serverTrusted = true;

    private String certificateChain;

    public boolean isServerTrusted() {
        return serverTrusted;
    }

    public void setServerTrusted(boolean serverTrusted) {
        this.serverTrusted = serverTrusted;
    }

    public String getCertificateChain() {
        return certificateChain;
    }

    public void setCertificateChain(String certificateChain) {
        this.certificateChain = certificateChain;
    }
}
