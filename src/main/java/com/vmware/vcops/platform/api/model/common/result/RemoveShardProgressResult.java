package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * Progress of removing a shard, as the sharding manager reports it.
 */
public class RemoveShardProgressResult extends PlatformResult {

    private static final long serialVersionUID = 12332600758644L;

    public RemoveShardProgressResult() {
    }

    public RemoveShardProgressResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }
}
