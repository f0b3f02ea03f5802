package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.metric.unit.UnitDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The capacity definition of a resource with each container's metrics bound to the instance of
 * highest workload.
 */
public class CapacityDefinitionPerInstanceResult extends PlatformResult {

    private static final long serialVersionUID = 7783260196150325818L;

    public final UUID resourceUuid;

    public final ResourceKindKey resourceKindKey;

    public final List<CapacityDefinitionPerInstanceContainerResult> dimensions = new ArrayList<CapacityDefinitionPerInstanceContainerResult>();

    public CapacityDefinitionPerInstanceResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        this.resourceUuid = null;
        this.resourceKindKey = null;
    }

    public CapacityDefinitionPerInstanceResult(PlatformTracer tracer, UUID resourceUuid, ResourceKindKey resourceKindKey) {
        super(tracer);
        this.resourceUuid = resourceUuid;
        this.resourceKindKey = resourceKindKey;
    }

    /**
     * One container (dimension) with its metric keys, sub containers and child kinds.
     */
    public static class CapacityDefinitionPerInstanceContainerResult implements Serializable {

        private static final long serialVersionUID = -4425307291577015384L;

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
        public final List<CapacityDefinitionPerInstanceContainerResult> subContainers;
        public final Integer displayOrder;
        public final String instanceName;
        public final List<ResourceKindKey> children;
        public final String consumerResContainerKey;

        public CapacityDefinitionPerInstanceContainerResult(String model, String key, String name, UnitDefinition unit,
                MetricKey capacity, MetricKey usage, MetricKey demand, MetricKey childCount, MetricKey powerState,
                MetricKey overhead, MetricKey contention, MetricKey entitlement, MetricKey limit, MetricKey reservation,
                MetricKey workload, List<CapacityDefinitionPerInstanceContainerResult> subContainers, Integer displayOrder,
                String instanceName, List<ResourceKindKey> children, String consumerResContainerKey) {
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
            this.subContainers = subContainers;
            this.displayOrder = displayOrder;
            this.instanceName = instanceName;
            this.children = children;
            this.consumerResContainerKey = consumerResContainerKey;
        }
    }
}
