package com.vmware.vcops.platform.metric.capacity;

import java.util.Locale;

/**
 * The capacity metrics a container definition names by type (the last node of its metric key),
 * with the name of the metric they stand for and of its rollup.
 */
public enum CapacityMetricDefEnum {
    CAPACITY,
    DEMAND,
    CONSUMPTION_UNIT_COUNT;

    public final String metricName;
    public final String rollupMetricName;

    CapacityMetricDefEnum() {
        this.metricName = name().toLowerCase(Locale.ENGLISH);
        this.rollupMetricName = metricName + "_rollup";
    }
}
