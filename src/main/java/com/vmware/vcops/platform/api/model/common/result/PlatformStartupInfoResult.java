package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.model.common.info.LDUPlatformStartupInfo;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.ArrayList;
import java.util.List;

/**
 * The startup information of the nodes, one entry per LDU that answered.
 */
public class PlatformStartupInfoResult extends PlatformResult {

    private static final long serialVersionUID = 2970518164455906431L;

    private final List<LDUPlatformStartupInfo> infos = new ArrayList<LDUPlatformStartupInfo>();

    public PlatformStartupInfoResult() {
    }

    public PlatformStartupInfoResult(LDUPlatformStartupInfo info) {
        infos.add(info);
    }

    public PlatformStartupInfoResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public List<LDUPlatformStartupInfo> getInfos() {
        return infos;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof PlatformStartupInfoResult) {
            infos.addAll(((PlatformStartupInfoResult) other).infos);
        }
        super.merge(other);
    }
}
