package com.vmware.vcops.platform.metric.capacity.detail;

/**
 * The policy setting a capacity grid item was computed with.
 */
public enum PolicyDataType {
    HA,
    STRESS_THRESHOLD,
    CAPACITY_BUFFERS
}
