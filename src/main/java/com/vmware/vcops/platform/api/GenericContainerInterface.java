/*
 * Declares the capacity container calls served by the analytics members. Only signatures are given
 * here, so results and failures are up to the implementing class. Calls name a kind either as a
 * ResourceKindKey, as a list or set of them, or, for getCapacityDefinition, as separate adapter
 * and resource kind key strings.
 */
package com.vmware.vcops.platform.api;

import com.vmware.vcops.platform.api.model.common.param.ApplicableSubBadgesParam;
import com.vmware.vcops.platform.api.model.common.param.ProjectCapacityModelParam;
import com.vmware.vcops.platform.api.model.common.result.ApplicableSubBadges;
import com.vmware.vcops.platform.api.model.common.result.CapacityConsumerProfileResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityConsumersResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityDefinitionResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityDetailsGridResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityMetricKeyInfo;
import com.vmware.vcops.platform.api.model.common.result.CapacityMetricKeyInfoResult;
import com.vmware.vcops.platform.api.model.common.result.KeyAttributesMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.ProjectCapacityModelResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceContainerCapacityMetricKeyResult;
import com.vmware.vcops.platform.api.model.common.result.Resources.Resource;
import com.vmware.vcops.platform.api.model.common.result.TopOffendersGridResult;
import com.vmware.vcops.platform.api.model.profile.CapacityCustomProfileResult;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.metric.CapacityMetricKind;
import com.vmware.vcops.platform.metric.capacity.CapacityMetricDefEnum;
import com.vmware.vcops.platform.metric.capacity.detail.CapacityGridItemType;

import java.util.List;
import java.util.Set;

/**
 * Capacity container API of the analytics members (GenericContainerAPIServer).
 */
public interface GenericContainerInterface {

    /**
     * Unlike the other kind-based calls, this one takes the two keys as plain strings rather than
     * a ResourceKindKey.
     */
    CapacityDefinitionResult getCapacityDefinition(String adapterKindKey, String resourceKindKey);

    CapacityDetailsGridResult getCapacityDetailsGrid(ResourceKindKey resourceKindKey, CapacityMetricKind metricKind, Set<CapacityGridItemType> items);

    /**
     * This call and the next return the same result type: this one is keyed by kind and capacity
     * metric definition, the next by a parameter object.
     */
    ProjectCapacityModelResult getCapacityModelForProject(ResourceKindKey resourceKindKey, CapacityMetricDefEnum capacityMetricEnum);

    ProjectCapacityModelResult getCapacityModelForProjectByPolicy(ProjectCapacityModelParam capacityModelProjParam);

    /**
     * Takes two kind keys, one for the profiles and one for the kind they apply to.
     */
    CapacityCustomProfileResult getCapacityCustomProfiles(ResourceKindKey profileResourceKindKey, ResourceKindKey applicableResourceKindKey);

    /**
     * This is the only call that takes its kinds as a List.
     */
    CapacityConsumersResult getCapacityConsumers(List<ResourceKindKey> resourceKindKeys);

    /**
     * One of three ways to get ApplicableSubBadges: for one kind, for a set of kinds, or from a
     * parameter object.
     */
    ApplicableSubBadges getApplicableSubBadges(ResourceKindKey rkk);

    CapacityMetricKeyInfoResult getAllCapacityMetricKeyInfo();

    ResourceContainerCapacityMetricKeyResult getRscKindCapacityMetricKey(ResourceKindKey rkk, Set<CapacityMetricKeyInfo> capMetricsToSearch);

    ApplicableSubBadges getApplicableSubBadgesForResourceKinds(Set<ResourceKindKey> rkList);

    ApplicableSubBadges getApplicableSubBadgesBasedOnPolicy(ApplicableSubBadgesParam param);

    /**
     * This is the only call with no result, so nothing about its outcome comes back to the caller.
     */
    void removeUnusedMetricsFromCapacityCache();

    CapacityConsumerProfileResult getConsumerProfiles(ResourceKindKey resourceKindKey);

    KeyAttributesMetricsResult getKeyAttributeMetrics(ResourceKindKey resourceKindKey);

    /**
     * This is the only call that takes a Resource rather than a kind key.
     */
    TopOffendersGridResult getTopOffendersGrid(Resource resource, CapacityMetricKind metricKind);
}
