package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.metric.unit.UnitDefinition;

import java.io.Serializable;
import java.util.List;

/**
 * The capacity definition of a resource kind: its key and its containers (dimensions); both are
 * null when the kind has none.
 */
public class CapacityDefinitionResult extends PlatformResult {

    private static final long serialVersionUID = 5297093310457236618L;

    public final String key;

    public final List<CapacityResourceContainerResult> dimensions;

    public CapacityDefinitionResult() {
        this.key = null;
        this.dimensions = null;
    }

    public CapacityDefinitionResult(String key, List<CapacityResourceContainerResult> dimensions) {
        this.key = key;
        this.dimensions = dimensions;
    }

    public CapacityDefinitionResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        this.key = null;
        this.dimensions = null;
    }

    /**
     * One container with its metric keys, its child kinds and its sub containers.
     */
    public static class CapacityResourceContainerResult implements Serializable {

        private static final long serialVersionUID = -8046313017960711302L;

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
        public final List<ResourceKindKey> children;
        public final List<CapacityResourceContainerResult> subDimensions;
        public final Integer displayOrder;
        public final String breakDownKey;
        public final Boolean isWorkloadInstanced;

        public CapacityResourceContainerResult(String model, String key, String name, UnitDefinition unit, MetricKey capacity,
                MetricKey usage, MetricKey demand, MetricKey childCount, MetricKey powerState, MetricKey overhead,
                MetricKey contention, MetricKey entitlement, MetricKey limit, MetricKey reservation, MetricKey workload,
                List<ResourceKindKey> children, List<CapacityResourceContainerResult> subDimensions, Integer displayOrder,
                String breakDownKey, Boolean isWorkloadInstanced) {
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
            this.children = children;
            this.subDimensions = subDimensions;
            this.displayOrder = displayOrder;
            this.breakDownKey = breakDownKey;
            this.isWorkloadInstanced = isWorkloadInstanced;
        }
    }
}
