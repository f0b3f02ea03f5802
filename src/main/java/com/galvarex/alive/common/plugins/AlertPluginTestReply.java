package com.galvarex.alive.common.plugins;

import com.vmware.vcops.common.l10n.LocalizedMsg;

import java.io.Serializable;

/**
 * Outcome of testing a plugin configuration. A test that fails because the target server's
 * certificate is not trusted carries that certificate chain instead of an error message.
 */
public class AlertPluginTestReply implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean status;
    private final LocalizedMsg localizedErrorMessage;
    private final boolean serverTrusted;
    private final String certificateChain;

    public AlertPluginTestReply(boolean status, LocalizedMsg localizedErrorMessage) {
        this.status = status;
        this.localizedErrorMessage = localizedErrorMessage;
        this.serverTrusted = true;
        this.certificateChain = null;
    }

    /**
     * A failed test against a server whose certificate chain (PEM text) is not trusted.
     */
    public AlertPluginTestReply(String certificateChain) {
        this.status = false;
        this.localizedErrorMessage = null;
        this.serverTrusted = false;
        this.certificateChain = certificateChain;
    }

    public boolean isStatus() {
        return status;
    }

    public LocalizedMsg getLocalizedErrorMessage() {
        return localizedErrorMessage;
    }

    public boolean isServerTrusted() {
        return serverTrusted;
    }

    public String getCertificateChain() {
        return certificateChain;
    }
}
