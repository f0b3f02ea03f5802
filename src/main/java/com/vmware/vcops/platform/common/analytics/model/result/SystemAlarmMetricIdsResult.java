/*
 * Carries three attribute ids of system metrics back as a platform result. The first constructor
 * sets all three ids. The error constructor leaves all three null.
 */
package com.vmware.vcops.platform.common.analytics.model.result;

import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The attribute ids of the system metrics counting alarms (total and active) and all metrics.
 */
public class SystemAlarmMetricIdsResult extends PlatformResult {

    private static final long serialVersionUID = 3526870318409556207L;

    public final Integer totalAlarmMetricId;
    public final Integer activeAlarms;
    public final Integer allMetrics;

    /**
     * Any of the ids may be null, since the fields are boxed Integers that are stored unchecked.
     */
    public SystemAlarmMetricIdsResult(Integer totalAlarmMetricId, Integer activeAlarms, Integer allMetrics) {
        this.totalAlarmMetricId = totalAlarmMetricId;
        this.activeAlarms = activeAlarms;
        this.allMetrics = allMetrics;
    }

    /**
     * Error form: every id is null, so a reader has to test for failure or null before unboxing.
     */
    public SystemAlarmMetricIdsResult(PlatformError error, PlatformTracer tracer) {
        super(error, tracer);
        this.totalAlarmMetricId = null;
        this.activeAlarms = null;
        this.allMetrics = null;
    }
}
