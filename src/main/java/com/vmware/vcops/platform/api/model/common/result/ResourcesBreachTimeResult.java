package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The times at which resources are projected to breach their capacity; analytics computes none yet, so the result carries only its errors and trace.
 */
public class ResourcesBreachTimeResult extends PlatformResult {

    private static final long serialVersionUID = 21456151250212L;

    public ResourcesBreachTimeResult() {
    }

    public ResourcesBreachTimeResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }
}
