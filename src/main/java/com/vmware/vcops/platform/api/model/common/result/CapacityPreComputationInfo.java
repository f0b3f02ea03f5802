/*
 * Carries the time a resource's capacity pre-computation last ran, or an error message and tracer
 * in its place; the error constructor never sets the time, so it stays null there too.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * When the capacity pre-computation of a resource last ran (null when never).
 */
public class CapacityPreComputationInfo extends PlatformResult {

    private static final long serialVersionUID = 6853037290311047731L;

    /**
     * Boxed so that null can stand for no recorded run; nothing assigns it after construction.
     */
    private Long lastPreComputationTime;

    public CapacityPreComputationInfo(Long lastPreComputationTime) {
        this.lastPreComputationTime = lastPreComputationTime;
    }

    public CapacityPreComputationInfo(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public Long getLastPreComputationTime() {
        return lastPreComputationTime;
    }
}
