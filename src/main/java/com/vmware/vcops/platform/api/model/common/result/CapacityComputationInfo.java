/*
 * Carries a resource's capacity computation state and last finish time. The error constructor
 * leaves both null, so callers must check for null before use.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The state of the capacity computation of a resource, and when it last finished (null when
 * never).
 */
public class CapacityComputationInfo extends PlatformResult {

    private static final long serialVersionUID = -339150622785024316L;

    public enum ComputationState {
        /**
         * This is the only state defined, so any non-null state is UNKNOWN.
         */
        UNKNOWN
    }

    private Long lastComputationTime;

    private ComputationState state;

    /**
     * Either argument may be null, and both are stored as given.
     */
    public CapacityComputationInfo(Long lastComputationTime, ComputationState state) {
        this.lastComputationTime = lastComputationTime;
        this.state = state;
    }

    public CapacityComputationInfo(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public Long getLastComputationTime() {
        return lastComputationTime;
    }

    public ComputationState getState() {
        return state;
    }
}
