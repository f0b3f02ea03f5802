package com.vmware.vcops.platform.common.fsdb.model.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * Up to when an FSDB holds the regular data of a resource, so that another FSDB can send it what
 * came later; FsdbSyncWatcher.SYNC_STATUS_UP_TO_DATE when nothing is missing.
 */
public class ResourceFsdbGapResult extends PlatformResult {

    private static final long serialVersionUID = 5521437983062218906L;

    public final long regularLastUpdateTimeStamp;

    public ResourceFsdbGapResult(long regularLastUpdateTimeStamp) {
        this.regularLastUpdateTimeStamp = regularLastUpdateTimeStamp;
    }

    public ResourceFsdbGapResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        this.regularLastUpdateTimeStamp = 0;
    }
}
