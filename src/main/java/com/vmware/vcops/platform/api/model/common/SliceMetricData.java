/*
 * Collects one node's metrics under a resource key, mapping each metric to parallel arrays of
 * timestamps and values. Callers add points one metric at a time, and getMetrics returns the live
 * map, not a copy.
 */
package com.vmware.vcops.platform.api.model.common;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The internal metrics of one node (a slice) under its resource key: per metric, the points
 * collected. A single value is stamped with the time it was added.
 */
public class SliceMetricData implements Serializable {

    private static final long serialVersionUID = -3810571944287061620L;

    private final ResourceKey resourceKey;

    /**
     * A LinkedHashMap keeps metrics in the order they were first added.
     */
    private final Map<MetricKey, MetricPoints> metrics = new LinkedHashMap<MetricKey, MetricPoints>();

    public SliceMetricData(ResourceKey resourceKey) {
        this.resourceKey = resourceKey;
    }

    public SliceMetricData(String resourceName, String resourceKind, String adapterKind) {
        this(new ResourceKey(resourceName, resourceKind, adapterKind));
    }

    public ResourceKey getResourceKey() {
        return resourceKey;
    }

    public Map<MetricKey, MetricPoints> getMetrics() {
        return metrics;
    }

    public void add(MetricKey metricKey, double value) {
        // Wraps one value as one-point arrays stamped with the current time, e.g. 42.0 added at
        // time t becomes timestamps {t} and values {42.0}.
        add(metricKey, new MetricPoints(new long[] {System.currentTimeMillis()}, new double[] {value}));
    }

    public void add(MetricKey metricKey, MetricPoints points) {
        // Replaces any points already stored for the same key instead of appending; a replaced key
        // keeps its original position.
        metrics.put(metricKey, points);
    }

    public static class MetricPoints implements Serializable {

        private static final long serialVersionUID = 5240197306931128562L;

        public final long[] timestamps;

        public final double[] values;

        /**
         * The two arrays pair up by index and are kept as passed, with no check that their lengths
         * match.
         */
        public MetricPoints(long[] timestamps, double[] values) {
            this.timestamps = timestamps;
            this.values = values;
        }
    }
}
