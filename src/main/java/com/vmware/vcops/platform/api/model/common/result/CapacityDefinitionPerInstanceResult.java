/*
 * Holds a resource's capacity definition as a list of container results, each carrying its metric
 * keys, an instance name, child kinds and nested sub containers. The resource id and kind are set
 * by the tracer constructor and are null on an error result. The dimension list always starts
 * empty and is filled by the caller after construction.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.metric.unit.UnitDefinition;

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

    /**
     * Final but mutable: callers add containers to it, and an error result keeps it empty rather
     * than null.
     */
    public final List<CapacityDefinitionPerInstanceContainerResult> dimensions = new ArrayList<CapacityDefinitionPerInstanceContainerResult>();

    /**
     * Resource id and kind are null here, so readers must check them before use.
     */
    public CapacityDefinitionPerInstanceResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        this.resourceUuid = null;
        this.resourceKindKey = null;
    }

    /**
     * Takes the tracer without an error message, unlike the other constructor.
     */
    public CapacityDefinitionPerInstanceResult(PlatformTracer tracer, UUID resourceUuid, ResourceKindKey resourceKindKey) {
        super(tracer);
        this.resourceUuid = resourceUuid;
        this.resourceKindKey = resourceKindKey;
    }

    /**
     * One container (dimension) with its metric keys, sub containers and child kinds.
     */
    public static class CapacityDefinitionPerInstanceContainerResult extends CapacityContainerMetrics {

        private static final long serialVersionUID = -4425307291577015384L;

        /**
         * Same type as the parent, so containers nest. It may be null, since it is stored as
         * given.
         */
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
            // The first fifteen arguments go to the base class in the order it declares, and the
            // five extra ones are kept here.
            super(model, key, name, unit, capacity, usage, demand, childCount, powerState, overhead, contention,
                    entitlement, limit, reservation, workload);
            this.subContainers = subContainers;
            this.displayOrder = displayOrder;
            this.instanceName = instanceName;
            this.children = children;
            this.consumerResContainerKey = consumerResContainerKey;
        }
    }
}
