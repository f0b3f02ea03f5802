/*
 * Holds, as a long array, the metric ids that have data for a resource, and merge concatenates the
 * arrays of partial results.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The metric ids that hold data for a resource in a time range.
 */
public class AvailableMetrics extends PlatformResult {

    private static final long serialVersionUID = 3381274013907414455L;

    private long[] metrics;

    public AvailableMetrics(long[] metrics) {
        this.metrics = metrics;
    }

    public AvailableMetrics(PlatformError error, PlatformTracer tracer) {
        super(error, tracer);
    }

    public long[] getMetrics() {
        return metrics;
    }

    @Override
    public void merge(PlatformResult other) {
        // An empty result takes the other array as is. Otherwise both arrays are joined into a new
        // one with duplicates kept, so [1, 2] and [2, 3] give [1, 2, 2, 3].
        if (other instanceof AvailableMetrics && ((AvailableMetrics) other).metrics != null) {
            metrics = metrics == null ? ((AvailableMetrics) other).metrics : ArrayUtils.addAll(metrics, ((AvailableMetrics) other).metrics);
        }
        super.merge(other);
    }
}
