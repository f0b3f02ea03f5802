package com.vmware.vcops.platform.api.model.common.param;

import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.metric.capacity.CapacityMetricDefEnum;

import java.io.Serializable;
import java.util.UUID;

/**
 * Asks for the capacity model of a resource kind for projects, for one capacity metric, with the
 * containers filtered as the flags say (by the resource's policy when filterByPolicy).
 */
public class ProjectCapacityModelParam implements Serializable {

    private static final long serialVersionUID = -6840296518436022031L;

    public final ResourceKindKey resourceKindKey;

    public final UUID resourceUUID;

    public final CapacityMetricDefEnum capacityMetricEnum;

    public final boolean filterNonApplicableContainers;

    public final boolean filterProvider;

    public final boolean filterByPolicy;

    public ProjectCapacityModelParam(ResourceKindKey resourceKindKey, UUID resourceUUID, CapacityMetricDefEnum capacityMetricEnum,
            boolean filterNonApplicableContainers, boolean filterProvider, boolean filterByPolicy) {
        this.resourceKindKey = resourceKindKey;
        this.resourceUUID = resourceUUID;
        this.capacityMetricEnum = capacityMetricEnum;
        this.filterNonApplicableContainers = filterNonApplicableContainers;
        this.filterProvider = filterProvider;
        this.filterByPolicy = filterByPolicy;
    }
}
