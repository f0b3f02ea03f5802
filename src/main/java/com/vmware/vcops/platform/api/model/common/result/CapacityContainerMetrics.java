/*
 * Immutable description of one capacity container: a model, a key, a name, a unit, and eleven
 * metric keys for capacity, usage, demand and related measures. Both container result types in
 * this package extend it and pass these fifteen values straight to its constructor.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.metric.unit.UnitDefinition;

import java.io.Serializable;

/**
 * A capacity container (dimension) of a capacity definition: its model, key, name, unit and the
 * keys of its capacity metrics.
 */
public class CapacityContainerMetrics implements Serializable {

    private static final long serialVersionUID = 2310488365231790542L;

    public final String model;
    public final String key;
    public final String name;
    public final UnitDefinition unit;
    public final MetricKey capacity;
    public final MetricKey usage;
    public final MetricKey demand;
    public final MetricKey childCount;
    public final MetricKey powerState;
    public final MetricKey overhead;
    public final MetricKey contention;
    public final MetricKey entitlement;
    public final MetricKey limit;
    public final MetricKey reservation;
    public final MetricKey workload;

    /**
     * Eleven arguments share the MetricKey type, so passing two of them in swapped order compiles
     * but binds the wrong metric, and subclasses must keep this order. Any argument may be null,
     * and none is checked.
     */
    public CapacityContainerMetrics(String model, String key, String name, UnitDefinition unit, MetricKey capacity,
            MetricKey usage, MetricKey demand, MetricKey childCount, MetricKey powerState, MetricKey overhead,
            MetricKey contention, MetricKey entitlement, MetricKey limit, MetricKey reservation, MetricKey workload) {
        this.model = model;
        this.key = key;
        this.name = name;
        this.unit = unit;
        this.capacity = capacity;
        this.usage = usage;
        this.demand = demand;
        this.childCount = childCount;
        this.powerState = powerState;
        this.overhead = overhead;
        this.contention = contention;
        this.entitlement = entitlement;
        this.limit = limit;
        this.reservation = reservation;
        this.workload = workload;
    }
}
