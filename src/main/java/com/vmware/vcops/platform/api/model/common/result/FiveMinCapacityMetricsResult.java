/*
 * Holds a resource's five-minute capacity data points by metric key, or an error message and
 * tracer; the map is null when the resource is unknown, and with no merge override members' maps
 * are not joined here.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.Map;

/**
 * The five-minute capacity data points of a resource's metrics; null when the resource is not
 * known.
 */
public class FiveMinCapacityMetricsResult extends PlatformResult {

    private static final long serialVersionUID = 5916473803210575231L;

    /**
     * Stored as passed in; a caller changing that map afterwards changes this result.
     */
    private Map<MetricKey, DataPointList> dataPoints;

    public FiveMinCapacityMetricsResult(Map<MetricKey, DataPointList> dataPoints) {
        this.dataPoints = dataPoints;
    }

    public FiveMinCapacityMetricsResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public Map<MetricKey, DataPointList> getDataPoints() {
        return dataPoints;
    }
}
