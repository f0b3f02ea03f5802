/*
 * Maps resource internal ids to their active metric ids and, in the subclass form, to the time and
 * value of each metric's last data point. merge joins the maps of several results, and the base
 * merge then runs. A result built with an error has a null map until it merges a result that holds
 * data.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The active metrics of resources, by internal id, with their last data points when asked for.
 */
public class ResourceMetricsResult extends PlatformResult {

    private static final long serialVersionUID = -3201984418809302641L;

    /**
     * Null when the error constructor is used, so readers must check getResourceMetrics for null.
     */
    private Map<Integer, ResourceMetrics> resourceMetrics;

    public ResourceMetricsResult(Map<Integer, ResourceMetrics> resourceMetrics) {
        this.resourceMetrics = resourceMetrics;
    }

    public ResourceMetricsResult(PlatformError error, PlatformTracer tracer) {
        super(error, tracer);
    }

    public Map<Integer, ResourceMetrics> getResourceMetrics() {
        return resourceMetrics;
    }

    @Override
    public void merge(PlatformResult other) {
        // A result whose map is null adds nothing, yet the base merge below still runs for it.
        if (other instanceof ResourceMetricsResult && ((ResourceMetricsResult) other).resourceMetrics != null) {
            if (resourceMetrics == null) {
                // Created lazily so that an error result can still take in another result's data.
                resourceMetrics = new HashMap<Integer, ResourceMetrics>();
            }
            // If both results hold the same internal id, the other's entry replaces this one's.
            resourceMetrics.putAll(((ResourceMetricsResult) other).resourceMetrics);
        }
        super.merge(other);
    }

    /**
     * The active metric ids of a resource; times and values are null.
     */
    public static class ResourceMetrics implements Serializable {

        private static final long serialVersionUID = 7000261339712504460L;

        private final int[] metricIds;

        public ResourceMetrics(int[] metricIds) {
            this.metricIds = metricIds;
        }

        public int size() {
            // A null array counts as size 0 instead of throwing.
            return metricIds == null ? 0 : metricIds.length;
        }

        public int[] getMetricIds() {
            return metricIds;
        }

        public long[] getTimes() {
            // The plain form carries ids only, so callers can tell whether data was asked for by
            // testing getTimes for null.
            return null;
        }

        public double[] getValues() {
            return null;
        }
    }

    /**
     * The active metric ids of a resource with the time and value of each one's last data point,
     * at the same index.
     */
    public static class ResourceMetricsData extends ResourceMetrics {

        private static final long serialVersionUID = -1582760342193604170L;

        /**
         * Same length and order as metricIds: times[i] is the time of the last data point of
         * metricIds[i].
         */
        private final long[] times;

        /**
         * Parallel to times: values[i] is the value of that same data point.
         */
        private final double[] values;

        /**
         * The arrays are stored as given, with no check that their lengths match.
         */
        public ResourceMetricsData(int[] metricIds, long[] times, double[] values) {
            super(metricIds);
            this.times = times;
            this.values = values;
        }

        @Override
        public long[] getTimes() {
            return times;
        }

        @Override
        public double[] getValues() {
            return values;
        }
    }
}
