package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.model.common.info.LDUThreadInfo;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The thread statistics of the nodes, one entry per LDU that answered.
 */
public class ThreadResult extends InfosResult<LDUThreadInfo> {

    private static final long serialVersionUID = 7301955224093619146L;

    public ThreadResult(LDUThreadInfo info) {
        super(info);
    }

    public ThreadResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }
}
