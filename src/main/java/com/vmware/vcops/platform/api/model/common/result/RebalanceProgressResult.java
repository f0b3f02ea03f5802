package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * Progress of rebalancing the shards, as the sharding manager reports it.
 */
public class RebalanceProgressResult extends PlatformResult {

    private static final long serialVersionUID = 4155003569308L;

    public RebalanceProgressResult() {
    }

    public RebalanceProgressResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }
}
