/*
 * Describes a resource kind's capacity definition as a key and a tree of container results. Each
 * container extends the shared container metrics with child kinds, sub dimensions, a display
 * order, a break-down key and a workload-instanced flag. The no-argument and error constructors
 * give the same null key and dimensions, so the nulls alone do not show whether an error occurred.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.metric.unit.UnitDefinition;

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

    /**
     * Both values are stored as given, and the list is not copied, so later changes to it show
     * here.
     */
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
    public static class CapacityResourceContainerResult extends CapacityContainerMetrics {

        private static final long serialVersionUID = -8046313017960711302L;

        public final List<ResourceKindKey> children;
        /**
         * Same type as the parent, so dimensions nest to any depth. It may be null.
         */
        public final List<CapacityResourceContainerResult> subDimensions;
        /**
         * Boxed and may be null, so sorting by it needs a null check.
         */
        public final Integer displayOrder;
        public final String breakDownKey;
        /**
         * Boxed, so it has three states: true, false, or null when unset. Unboxing a null throws a
         * NullPointerException.
         */
        public final Boolean isWorkloadInstanced;

        public CapacityResourceContainerResult(String model, String key, String name, UnitDefinition unit, MetricKey capacity,
                MetricKey usage, MetricKey demand, MetricKey childCount, MetricKey powerState, MetricKey overhead,
                MetricKey contention, MetricKey entitlement, MetricKey limit, MetricKey reservation, MetricKey workload,
                List<ResourceKindKey> children, List<CapacityResourceContainerResult> subDimensions, Integer displayOrder,
                String breakDownKey, Boolean isWorkloadInstanced) {
            // Forwards the fifteen shared values in the base class's order, and the five extra
            // ones stay here.
            super(model, key, name, unit, capacity, usage, demand, childCount, powerState, overhead, contention,
                    entitlement, limit, reservation, workload);
            this.children = children;
            this.subDimensions = subDimensions;
            this.displayOrder = displayOrder;
            this.breakDownKey = breakDownKey;
            this.isWorkloadInstanced = isWorkloadInstanced;
        }
    }
}
