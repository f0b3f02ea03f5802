package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The times at which the workload of a resource is projected to breach its capacity; analytics computes none yet, so the result carries only its errors and trace.
 */
public class WorkloadBreachTimeResult extends PlatformResult {

    private static final long serialVersionUID = 26541041039601L;

    public WorkloadBreachTimeResult() {
    }

    public WorkloadBreachTimeResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }
}
