/*
 * Holds two lists fixed at construction: the kind's own container items and, for each applicable
 * resource kind, that kind's container items. Every field is public and final, so readers use
 * field access. The lists are stored as passed, so the caller's list objects are shared. The
 * no-argument and error constructors set both lists to null, so readers must check for null before
 * iterating. A container item is a flat record whose consumer and provider container keys refer to
 * other containers by key.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.util.CapacityModelType;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.metric.unit.UnitDefinition;

import java.io.Serializable;
import java.util.List;

/**
 * The capacity model of a resource kind for projects: its containers, and the kinds (consumers
 * or providers) a project can apply to with their containers. Both are null when the kind has no
 * capacity definition.
 */
public class ProjectCapacityModelResult extends PlatformResult {

    private static final long serialVersionUID = -2180373961066590440L;

    public final List<ProjectResourceContainerItem> containerItems;

    public final List<ApplicableResourceKindItem> applicableResourceKinds;

    /**
     * Both lists are null, the same shape as the no-capacity-definition case.
     */
    public ProjectCapacityModelResult() {
        this.containerItems = null;
        this.applicableResourceKinds = null;
    }

    /**
     * Keeps references to both lists rather than copying them, so later changes to them show
     * through this result.
     */
    public ProjectCapacityModelResult(List<ProjectResourceContainerItem> containerItems,
            List<ApplicableResourceKindItem> applicableResourceKinds) {
        this.containerItems = containerItems;
        this.applicableResourceKinds = applicableResourceKinds;
    }

    public ProjectCapacityModelResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        this.containerItems = null;
        this.applicableResourceKinds = null;
    }

    public static class ApplicableResourceKindItem implements Serializable {

        private static final long serialVersionUID = 6627319208470216652L;

        public final ResourceKindKey resourceKindKey;

        /**
         * The applicable kind's own containers, in the same item form as the top-level list.
         */
        public final List<ProjectResourceContainerItem> containerItems;

        public ApplicableResourceKindItem(ResourceKindKey resourceKindKey, List<ProjectResourceContainerItem> containerItems) {
            this.resourceKindKey = resourceKindKey;
            this.containerItems = containerItems;
        }
    }

    /**
     * A container (or sub container) with the metric of its current values and the containers of
     * consumers and providers it maps to.
     */
    public static class ProjectResourceContainerItem implements Serializable {

        private static final long serialVersionUID = -4096620946286203105L;

        public final String containerKey;
        public final String containerName;
        public final MetricKey currentValuesMetricKey;
        public final UnitDefinition unit;
        public final String consumerContainerKey;
        public final String providerContainerKey;
        /**
         * Boxed, so an item may have no display order; anything sorting by it has to handle null.
         */
        public final Integer displayOrder;
        public final CapacityModelType modelType;
        public final MetricKey consumptionCountMetricKey;
        public final String rawContainerKey;
        public final MetricKey powerStateMetricKey;
        /**
         * isInternal is the one primitive field, so it alone always has a value; every other field
         * may be null as passed.
         */
        public final boolean isInternal;

        /**
         * Takes all twelve fields positionally. containerKey and containerName, and also
         * consumerContainerKey and providerContainerKey, are adjacent Strings, so swapped
         * arguments compile without error.
         */
        public ProjectResourceContainerItem(String containerKey, String containerName, MetricKey currentValuesMetricKey,
                UnitDefinition unit, String consumerContainerKey, String providerContainerKey, Integer displayOrder,
                CapacityModelType modelType, MetricKey consumptionCountMetricKey, String rawContainerKey,
                MetricKey powerStateMetricKey, boolean isInternal) {
            this.containerKey = containerKey;
            this.containerName = containerName;
            this.currentValuesMetricKey = currentValuesMetricKey;
            this.unit = unit;
            this.consumerContainerKey = consumerContainerKey;
            this.providerContainerKey = providerContainerKey;
            this.displayOrder = displayOrder;
            this.modelType = modelType;
            this.consumptionCountMetricKey = consumptionCountMetricKey;
            this.rawContainerKey = rawContainerKey;
            this.powerStateMetricKey = powerStateMetricKey;
            this.isInternal = isInternal;
        }
    }
}
