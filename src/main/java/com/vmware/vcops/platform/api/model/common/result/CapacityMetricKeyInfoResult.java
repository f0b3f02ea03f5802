/*
 * Returns capacity metric key infos in a list that starts empty and is filled after construction.
 * The tracer constructor is the one without an error.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.ArrayList;
import java.util.List;

/**
 * All capacity metrics of the capacity definitions.
 */
public class CapacityMetricKeyInfoResult extends PlatformResult {

    private static final long serialVersionUID = -1119802560624094180L;

    /**
     * A list rather than a set, so entries that are equal by name both stay when added twice.
     */
    public final List<CapacityMetricKeyInfo> capacityMetricKeyNames = new ArrayList<CapacityMetricKeyInfo>();

    public CapacityMetricKeyInfoResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public CapacityMetricKeyInfoResult(PlatformTracer tracer) {
        super(tracer);
    }
}
