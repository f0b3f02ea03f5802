package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.model.common.info.LDUThreadDumpInfo;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.ArrayList;
import java.util.List;

/**
 * The thread dumps of the nodes, one entry per LDU that answered.
 */
public class ThreadDumpResult extends PlatformResult {

    private static final long serialVersionUID = -3348209817612374870L;

    private final List<LDUThreadDumpInfo> infos = new ArrayList<LDUThreadDumpInfo>();

    public ThreadDumpResult(LDUThreadDumpInfo info) {
        infos.add(info);
    }

    public ThreadDumpResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public List<LDUThreadDumpInfo> getInfos() {
        return infos;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof ThreadDumpResult) {
            infos.addAll(((ThreadDumpResult) other).infos);
        }
        super.merge(other);
    }
}
