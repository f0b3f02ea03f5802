package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.model.common.info.LDUThreadInfo;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.ArrayList;
import java.util.List;

/**
 * The thread statistics of the nodes, one entry per LDU that answered.
 */
public class ThreadResult extends PlatformResult {

    private static final long serialVersionUID = 7301955224093619146L;

    private final List<LDUThreadInfo> infos = new ArrayList<LDUThreadInfo>();

    public ThreadResult(LDUThreadInfo info) {
        infos.add(info);
    }

    public ThreadResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public List<LDUThreadInfo> getInfos() {
        return infos;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof ThreadResult) {
            infos.addAll(((ThreadResult) other).infos);
        }
        super.merge(other);
    }
}
