package com.vmware.vcops.federation;

import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.PlatformEnvironment;

/**
 * Tells the LDU (node) this process belongs to. The processes of a node share its instance id,
 * which names the LDU.
 */
public class LDUService {

    public LDUID getThisLDUId() {
        return new LDUID(PlatformEnvironment.getProcessInstanceId());
    }
}
