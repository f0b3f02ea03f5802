package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.model.common.info.LDUThreadNameInfo;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.ArrayList;
import java.util.List;

/**
 * The thread names of the nodes, one entry per LDU that answered.
 */
public class ThreadNameResult extends PlatformResult {

    private static final long serialVersionUID = 5174830091667270317L;

    private final List<LDUThreadNameInfo> infos = new ArrayList<LDUThreadNameInfo>();

    public ThreadNameResult(LDUThreadNameInfo info) {
        infos.add(info);
    }

    public ThreadNameResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public List<LDUThreadNameInfo> getInfos() {
        return infos;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof ThreadNameResult) {
            infos.addAll(((ThreadNameResult) other).infos);
        }
        super.merge(other);
    }
}
