package com.vmware.vcops.platform.metric.capacity.detail;

/**
 * Items of a row of the capacity details grid.
 */
public enum CapacityGridItemType {
    PROVISIONED,
    RECOMMENDED_SIZE,
    CAPACITY_WITHOUT_OVERCOMMIT,
    LATEST_CONSUMER_RATIO,
    OPTIMAL_CONSUMER_RATIO,
    DENSITY_PERCENTAGE
}
