package com.vmware.statsplatform.persistence.util;

import java.io.Serializable;

/**
 * The virtualization manager an adapter instance talks to: its URL and certificate thumbprint.
 */
public class VCInfoHolder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String vcURL;
    private final String thumbprint;

    public VCInfoHolder(String vcURL, String thumbprint) {
        this.vcURL = vcURL;
        this.thumbprint = thumbprint;
    }

    public String getVcURL() {
        return vcURL;
    }

    public String getThumbprint() {
        return thumbprint;
    }
}
