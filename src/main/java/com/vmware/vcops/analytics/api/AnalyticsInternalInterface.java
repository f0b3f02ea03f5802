/*
 * Declares the analytics operations that `AnalyticsInternalClient` calls by method name.
 * Operations routed by resource UUIDs declare a leading `Map<Integer, UUID>` `allResources`
 * parameter that the client never puts in its argument list; the later parameters follow the order
 * of the arguments the client forwards. The symptom-assignment operations take integer resource
 * ids, which the client supplies as the region argument or key. Renaming a method here also means
 * changing the string the client passes.
 */
package com.vmware.vcops.analytics.api;

import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.analytics.dataobject.RelationshipCache;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil;
import com.vmware.vcops.analytics.alertdef.LoadSymptomAssignmentResult;
import com.vmware.vcops.analytics.api.model.param.ComputedAndSystemMetricsParamWrapper;
import com.vmware.vcops.analytics.api.model.result.CalculateFaultsResult;
import com.vmware.vcops.analytics.api.model.result.ChildHealthAttributesResult;
import com.vmware.vcops.analytics.api.model.result.ComputedAndSystemMetricsResult;
import com.vmware.vcops.analytics.api.model.result.VcResourcesResult;
import com.vmware.vcops.analytics.customgroup.FilterToResourceResult;
import com.vmware.vcops.analytics.customgroup.ResourseFiltrate;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.param.ActiveResourceInfoParam;
import com.vmware.vcops.platform.api.model.common.result.ActiveResourceInfoResult;
import com.vmware.vcops.platform.api.model.common.result.Result;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface AnalyticsInternalInterface {

	ChildHealthAttributesResult getChildHealthAttributes(Map<Integer, UUID> allResources);

	/**
	 * The client passes its `lastTimestamp`, `timestamp`, `forwardData` and `cycleNumber` in this
	 * order, so they bind by position to these four parameters.
	 */
	PlatformResult checkThresholdOnParentResources(Map<Integer, UUID> allResources, long startTime, long endTime, ForwardData forwardData, long cycleTimestamp);

	VcResourcesResult getVcResources(Map<Integer, UUID> allResources);

	/**
	 * `filter` receives the client's `traversedResources` set.
	 */
	CalculateFaultsResult calculateFaults(Map<Integer, UUID> allResources, Set<UUID> filter);

	PlatformResult updateRelationship(Map<Integer, UUID> allResources, RelationshipCache.UpdateRelationshipAction relationAction, UUID groupUuid);

	FilterToResourceResult filteredResources(Map<Integer, UUID> allResources, Collection<ResourseFiltrate.ResourceFilterGroups> groups);

	/**
	 * The overload without a resource map serves the broadcast branch, which the client takes when
	 * it has no resource UUIDs.
	 */
	FilterToResourceResult filteredResources(Collection<ResourseFiltrate.ResourceFilterGroups> groups);

	ActiveResourceInfoResult getActiveResourceInfo(Map<Integer, UUID> allResources, ActiveResourceInfoParam.ActiveResourceFilter filter, ActiveResourceInfoParam.ActiveResourceInfoRequest infoRequest);

	/**
	 * Receives only the wrapper's `param`; the wrapper's resource set was used by the client for
	 * routing.
	 */
	ComputedAndSystemMetricsResult getComputedAndSystemMetrics(Map<Integer, UUID> allResources, ComputedAndSystemMetricsParamWrapper.ComputedAndSystemMetricsParam param);

	Map<Integer, double[]> getVIndexesOnMember();
	
	/**
	 * The client sends these ids as the region argument collection, and no other arguments.
	 */
	LoadSymptomAssignmentResult loadAssignmentCacheForResources(Set<Integer> resourceIds);

	/**
	 * The client sends `resourceId` as the region key and only `remove` and `add` as arguments.
	 */
	Result<Boolean> updateResSympRegion(Integer resourceId, AlertSymptomAssignmentUtil.SymptomAssignmentInfo remove, AlertSymptomAssignmentUtil.SymptomAssignmentInfo add);

}
