package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.model.common.info.LDUThreadDumpInfo;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The thread dumps of the nodes, one entry per LDU that answered.
 */
public class ThreadDumpResult extends InfosResult<LDUThreadDumpInfo> {

    private static final long serialVersionUID = -3348209817612374870L;

    public ThreadDumpResult(LDUThreadDumpInfo info) {
        super(info);
    }

    public ThreadDumpResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }
}
