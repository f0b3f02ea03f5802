/*
 * Wraps a capacity self-monitoring record together with the base result's error and tracer. The
 * three constructors choose whether the error, the data, or both are set.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.capacity.selfmonitoring.CapacitySelfMonitoringInfo;

/**
 * The self-monitoring data of the last finished capacity computation.
 */
public class CapacityComputationInfoResult extends PlatformResult {

    private static final long serialVersionUID = -1465237920843391702L;

    /**
     * Null when built by the error-only constructor. The third constructor lets an error and data
     * travel together, so a set error does not imply this is null.
     */
    public final CapacitySelfMonitoringInfo capacityComputationInfo;

    public CapacityComputationInfoResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        this.capacityComputationInfo = null;
    }

    public CapacityComputationInfoResult(PlatformTracer tracer, CapacitySelfMonitoringInfo capacityComputationInfo) {
        super(tracer);
        this.capacityComputationInfo = capacityComputationInfo;
    }

    public CapacityComputationInfoResult(String errorMessage, PlatformTracer tracer, CapacitySelfMonitoringInfo capacityComputationInfo) {
        super(errorMessage, tracer);
        this.capacityComputationInfo = capacityComputationInfo;
    }
}
