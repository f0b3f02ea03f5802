package com.vmware.vcops.platform.common.cis;

import com.vmware.vcops.federation.LDUService;

/**
 * Gives the LDU service of this process.
 */
public class DefaultLDUServiceProvider {

    private static final LDUService LDU_SERVICE = new LDUService();

    public LDUService getLDUService() {
        return LDU_SERVICE;
    }
}
