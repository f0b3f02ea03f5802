/*
 * Only forwards to the parent InfosResult constructors: the empty one, the one taking a single
 * info, and the one taking an error message with a tracer.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.model.common.info.LDUPlatformStartupInfo;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The startup information of the nodes, one entry per LDU that answered.
 */
public class PlatformStartupInfoResult extends InfosResult<LDUPlatformStartupInfo> {

    private static final long serialVersionUID = 2970518164455906431L;

    public PlatformStartupInfoResult() {
    }

    public PlatformStartupInfoResult(LDUPlatformStartupInfo info) {
        super(info);
    }

    public PlatformStartupInfoResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }
}
