package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.model.common.info.LDUMonitoringInfo;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The monitoring statistics of the nodes, one entry per LDU that answered.
 */
public class MonitoringResult extends InfosResult<LDUMonitoringInfo> {

    private static final long serialVersionUID = -6602738214558172251L;

    public MonitoringResult(LDUMonitoringInfo info) {
        super(info);
    }

    public MonitoringResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }
}
