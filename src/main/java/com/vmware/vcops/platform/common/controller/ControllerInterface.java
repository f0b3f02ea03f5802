package com.vmware.vcops.platform.common.controller;

import com.galvarex.alive.common.dt.DTMetricInfo;
import com.galvarex.alive.common.dt.DTSubtype;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.plugins.PluginLocalizedNames;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.param.ResourceKindAttributeParam;
import com.vmware.vcops.platform.api.model.common.param.ResourceSearchParam;
import com.vmware.vcops.platform.api.model.common.result.CollectorStateResult;
import com.vmware.vcops.platform.api.model.common.result.FsdbResourceResult;
import com.vmware.vcops.platform.api.model.common.result.GenericResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceKeyUuidResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos;
import com.vmware.vcops.platform.api.model.common.result.Resources;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Remote API of the controller, called on the CONTROLLER_GROUP as "ControllerInterface.method",
 * mostly through ControllerClient.
 */
public interface ControllerInterface {

    Resources getResources(ResourceSearchParam param);

    ResourceKindAttrInfos getResourceKindAttributes(ResourceKindAttributeParam param);

    /**
     * The DT enabled metrics of resources, given with their effective policy ids.
     */
    GenericResult<Map<Integer, Map<Long, DTMetricInfo>>> getDTEnabledMetricIdsByResources(Map<Integer, UUID> resourceIdToPolicyId);

    CollectorStateResult getCollectorStateForAdapterInstance(UUID adapterInstanceUuid);

    GenericResult<Set<Integer>> getDTEnabledResources(boolean monitored);

    GenericResult<Integer> getPluginID(String key, DTType type, DTSubtype subtype, PluginLocalizedNames localizedNames);

    FsdbResourceResult getFsdbResourceId(String fsdbInstanceId);

    ResourceKeyUuidResult getResourceKeyUuidByInternalId(Integer resourceId);

    /**
     * Of the given resources FSDB found inactive, those the controller also holds inactive.
     */
    GenericResult<Collection<Integer>> getFilteredFSDBInactiveResources(int[] inactiveResourceIds);

    /**
     * The string values of string metrics by their number, from the given number on.
     */
    GenericResult<Map<Integer, String>> getMetricStringValues(int fromNumber);

    GenericResult<String> getMetricStringValue(Integer number);

    PlatformResult updatePoliciesProblemPackageData(Set<String> alertDefinitionIds);

    PlatformResult areAllLdusAvailable();

    MetricIdReques.MetricIdRequestResult processMetricIdRequest(MetricIdReques.MetricIdRequestParam param);
}
