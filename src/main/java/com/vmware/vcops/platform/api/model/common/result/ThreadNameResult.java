package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.model.common.info.LDUThreadNameInfo;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The thread names of the nodes, one entry per LDU that answered.
 */
public class ThreadNameResult extends InfosResult<LDUThreadNameInfo> {

    private static final long serialVersionUID = 5174830091667270317L;

    public ThreadNameResult(LDUThreadNameInfo info) {
        super(info);
    }

    public ThreadNameResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }
}
