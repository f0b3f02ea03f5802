package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.model.common.info.LDUMonitoringInfo;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitoring statistics of the nodes, one entry per LDU that answered.
 */
public class MonitoringResult extends PlatformResult {

    private static final long serialVersionUID = -6602738214558172251L;

    private final List<LDUMonitoringInfo> infos = new ArrayList<LDUMonitoringInfo>();

    public MonitoringResult(LDUMonitoringInfo info) {
        infos.add(info);
    }

    public MonitoringResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public List<LDUMonitoringInfo> getInfos() {
        return infos;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof MonitoringResult) {
            infos.addAll(((MonitoringResult) other).infos);
        }
        super.merge(other);
    }
}
