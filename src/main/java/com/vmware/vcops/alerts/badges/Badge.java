package com.vmware.vcops.alerts.badges;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import com.galvarex.alive.common.adapter3.MetricKey;

/**
 * The badges of a resource: the three major ones (health, risk, efficiency) and the minor badges
 * that they are made of. Each badge is published as a metric under its metric key.
 */
public enum Badge {
    HEALTH("health"),
    RISK("risk"),
    EFFICIENCY("efficiency"),
    WORKLOAD("workload"),
    ANOMALY("anomaly"),
    FAULT("fault"),
    TIME_REMAINING("time_remaining"),
    TIME_REMAINING_WHATIF("time_remaining_whatif"),
    CAPACITY_REMAINING("capacity_remaining"),
    STRESS("stress"),
    WASTE("waste"),
    DENSITY("density"),
    COMPLIANCE("compliance");

    /** The metric keys of the minor badges, whose states follow the badge threshold settings. */
    public static final Set<String> CHILD_BADGE_METRIC_KEYS;

    static {
        Set<String> keys = new HashSet<String>();
        for (Badge badge : EnumSet.complementOf(EnumSet.of(HEALTH, RISK, EFFICIENCY))) {
            keys.add(badge.getMetricKey());
        }
        CHILD_BADGE_METRIC_KEYS = Collections.unmodifiableSet(keys);
    }

    private final String name;

    Badge(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getMetricKey() {
        return "badge|" + name;
    }

    /** The badge published under the metric key, compared without case; null for any other key. */
    public static Badge fromMetricKey(String metricKey) {
        for (Badge badge : values()) {
            if (badge.getMetricKey().equalsIgnoreCase(metricKey)) {
                return badge;
            }
        }
        return null;
    }

    public static Badge fromMetricKey(MetricKey metricKey) {
        return metricKey == null ? null : fromMetricKey(metricKey.getMetric());
    }
}
