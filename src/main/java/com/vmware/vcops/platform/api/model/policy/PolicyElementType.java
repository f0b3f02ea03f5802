package com.vmware.vcops.platform.api.model.policy;

/**
 * The kinds of element a policy holds per resource kind: the packages (attributes, symptoms,
 * problems, custom profiles) and the capacity and workload settings.
 */
public enum PolicyElementType {
    METRIC_ATTRIBUTE,
    SUPER_METRIC_ATTRIBUTE,
    SYMPTOM,
    PROBLEM,
    CUSTOM_PROFILE,
    TIME,
    USABLE_CAPACITY,
    CAPACITY_TIME_REMAINING,
    STRESSED,
    RECLAIMABLE_CAPACITY,
    DENSITY,
    WORKLOAD,
    WORKLOAD_CONSOLIDATION,
    WORKLOAD_REBALACNCE,
    WORKLOAD_SECONDARY_PROVIDER,
    WORKLOAD_SECONDARY_PROVIDER_SELECTION,
    WORKLOAD_CONSUMER_SELECTION,
    WORKLOAD_MINIMUM_HEADROOM
}
