package com.vmware.vcops.platform.metric;

import java.util.Locale;

/**
 * Kinds of capacity metrics computed for a container; attrName is the attribute name under which
 * the metric of the kind is stored, the lower case of the kind's name.
 */
public enum CapacityMetricKind {
    ACTUAL_CAPACITY_NORMALIZED,
    CAPACITY_REMAINING,
    CONSUMER_CAPACITY,
    CONSUMER_CAPACITY_BACKGROUND,
    DENSITY,
    OBJECT_CAPACITY,
    OBJECT_DEMAND,
    OBJECT_DEMAND_PERCENT,
    OBJECT_DEMAND_WITHOUT_SIZE_RECOMMENDATION,
    OBJECT_DEMAND_WITHOUT_SIZE_RECOMMENDATION_PERCENT,
    OBJECT_DEMAND_WITHOUT_SIZE_RECOMMENDATION_UNIT,
    STRESS,
    TIME_REMAINING,
    WASTE;

    public final String attrName;

    CapacityMetricKind() {
        this.attrName = name().toLowerCase(Locale.ENGLISH);
    }
}
