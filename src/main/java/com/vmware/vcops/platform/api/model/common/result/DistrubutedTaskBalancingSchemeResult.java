/*
 * Wraps a distributed task balancing scheme as a platform result, or, when built from an error
 * message and tracer, carries that error and no scheme.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.distributedtask.DistributedTaskBalancingScheme;

/**
 * The moves of distributed tasks between slices that would balance them.
 */
public class DistrubutedTaskBalancingSchemeResult extends PlatformResult {

    private static final long serialVersionUID = 1484270019630524877L;

    private DistributedTaskBalancingScheme scheme;

    public DistrubutedTaskBalancingSchemeResult(DistributedTaskBalancingScheme scheme) {
        this.scheme = scheme;
    }

    public DistrubutedTaskBalancingSchemeResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    /**
     * Returns null for a result built by the error constructor, since only the other constructor
     * sets the scheme.
     */
    public DistributedTaskBalancingScheme getScheme() {
        return scheme;
    }
}
