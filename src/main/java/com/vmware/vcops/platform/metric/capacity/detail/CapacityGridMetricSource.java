package com.vmware.vcops.platform.metric.capacity.detail;

/**
 * Where the value of a capacity grid item comes from.
 */
public enum CapacityGridMetricSource {
    ESTIMATED,
    ESTIMATED_INCLUDES_OVERCOMMIT,
    CONFIGURED,
    CONFIGURED_INCLUDES_OVERCOMMIT,
    ALLOCATION,
    DEMAND
}
