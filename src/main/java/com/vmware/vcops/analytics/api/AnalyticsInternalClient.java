/*
 * Client-side proxy that runs `AnalyticsInternalInterface` methods remotely, naming each one by a
 * string that must equal the interface method name. `executeOnAllAnalitics` and
 * `executeOnResourcesByUuid` go through `PlatformServer`, either to the whole analytics group or
 * routed by resource UUIDs, and both log any failure. `executeOnResources` and `executeOnResource`
 * call `GemfireFunctionExecutor` directly on the resource cache region, keyed by integer resource
 * ids, and do not log failures. Every route wraps the call in a `PlatformTracer` and ends it after
 * the call returns.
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
import com.vmware.vcops.analytics.api.model.result.GroupChildUuidResult;
import com.vmware.vcops.analytics.api.model.result.VcResourcesResult;
import com.vmware.vcops.analytics.customgroup.FilterToResourceResult;
import com.vmware.vcops.analytics.customgroup.ResourseFiltrate;
import com.vmware.vcops.controller.PlatformServer;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.ActiveResourceInfoParam;
import com.vmware.vcops.platform.api.model.common.result.ActiveResourceInfoResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;
import com.vmware.vcops.platform.gemfire.RegionArgumentCollection;
import com.vmware.vcops.platform.gemfire.RegionArgumentKey;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.cache.Cache;
import org.apache.log4j.Logger;

public class AnalyticsInternalClient {

	protected static final Logger logger = Logger.getLogger(AnalyticsInternalClient.class);

	private PlatformServer platformServer;

	public AnalyticsInternalClient(Cache gemfireCache, PlatformServer platformServer) {
		// The cache is only checked for null and is not kept; all calls go through
		// `platformServer` or the static executor.
		if (gemfireCache == null) {
			throw new IllegalArgumentException("Gemfire cache is null");
		}
		this.platformServer = platformServer;
	}

	// used only for interfaces which doesn't need resource IDs as arguments
	public <T extends PlatformResult> T executeOnAllAnalitics(String funcName, Class<T> resultType, Set<LDUID> ldus, Object... args) {
		PlatformTracer tracer = newTracer(funcName);
		T result = platformServer.execute(AnalyticsInternalInterface.class, funcName, resultType, ldus,
				"ANALYTICS_GROUP", true, tracer, (Object[]) null, args);
		// The result is returned even when some members failed, so callers must check `anyFailure`
		// themselves. The result is dereferenced here without a null check.
		if (result.anyFailure()) {
			logger.error(result.formatErrorMessage(funcName + " failed: "));
		}
		tracer.end();
		return result;
	}

	// used only for interfaces which needs resource IDs as arguments
	public <T extends PlatformResult> T executeOnResourcesByUuid(String funcName, Set<UUID> resourceIds, Class<T> resultType, Object... args) {
		// These checks run only with assertions enabled; without them, a null or empty set is
		// passed on to the platform server.
		assert resourceIds != null;
		assert resourceIds.size() > 0;

		PlatformTracer tracer = newTracer(funcName);
		// The UUID set is used only to route the call and is not among the forwarded `args`.
		T result = platformServer.executeOnAnalyticsRegionByResourceUuids(AnalyticsInternalInterface.class, funcName, resourceIds, resultType, tracer, (Object[]) null, args);
		if (result.anyFailure()) {
			logger.error(result.formatErrorMessage(funcName + " failed: "));
		}
		tracer.end();
		return result;
	}

	private PlatformTracer newTracer(String methodName) {
		// For example, `getVcResources` produces the tracer name
		// "AnalyticsInternalClient.getVcResources".
		return new PlatformTracer(AnalyticsInternalClient.class.getSimpleName() + "." + methodName);
	}

	/* **********************************************************************************
	 * Public interfaces below.
	 */

	public ChildHealthAttributesResult getChildHealthAttributes(Set<UUID> childrenUuids) {
		return executeOnResourcesByUuid("getChildHealthAttributes", childrenUuids, ChildHealthAttributesResult.class);
	}

	public PlatformResult checkThresholdOnParentResources(Set<UUID> childrenUuids, long lastTimestamp, long timestamp, ForwardData forwardData, long cycleNumber) {
		return executeOnResourcesByUuid("checkThresholdOnParentResources", childrenUuids, PlatformResult.class, lastTimestamp, timestamp, forwardData, cycleNumber);
	}

	public GroupChildUuidResult requestGroupChildrenUuids(Set<UUID> childrenUuids, int depth, ResourceKeyUuid rootGroupResource, Set<ResourceKindKey> resKindKeyFilter) {
		return executeOnResourcesByUuid("requestGroupChildrenUuids", childrenUuids, GroupChildUuidResult.class, depth, rootGroupResource, resKindKeyFilter);
	}

	public VcResourcesResult getVcResources(Set<UUID> childrenUuids) {
		return executeOnResourcesByUuid("getVcResources", childrenUuids, VcResourcesResult.class);
	}

	public CalculateFaultsResult calculateFaults(Set<UUID> resourceUuids, Set<UUID> traversedResources) {
		return executeOnResourcesByUuid("calculateFaults", resourceUuids, CalculateFaultsResult.class, traversedResources);
	}

	public PlatformResult updateRelationship(Set<UUID> resourceUuids, RelationshipCache.UpdateRelationshipAction action, UUID relationUuid) {
		return executeOnResourcesByUuid("updateRelationship", resourceUuids, PlatformResult.class, action, relationUuid);
	}

	public FilterToResourceResult filteredResources(Collection<ResourseFiltrate.ResourceFilterGroups> resourseFilterGroups, Set<UUID> resourceUuids) {
		// With no UUIDs, the call is broadcast to every analytics member with a null LDU set,
		// which reaches the one-argument `filteredResources` overload. Otherwise it is routed to
		// the members holding those resources.
		if (resourceUuids == null || resourceUuids.isEmpty()) {
			return executeOnAllAnalitics("filteredResources", FilterToResourceResult.class, (Set<LDUID>) null, resourseFilterGroups);
		} else {
			return executeOnResourcesByUuid("filteredResources", resourceUuids, FilterToResourceResult.class, resourseFilterGroups);
		}
	}

	public ActiveResourceInfoResult getActiveResourceInfo(Set<UUID> resourceUuids, ActiveResourceInfoParam.ActiveResourceFilter activeResourceFilter, ActiveResourceInfoParam.ActiveResourceInfoRequest activeResourceInfoRequest) {
		return executeOnResourcesByUuid("getActiveResourceInfo", resourceUuids, ActiveResourceInfoResult.class, activeResourceFilter, activeResourceInfoRequest);
	}

	public ComputedAndSystemMetricsResult getComputedAndSystemMetrics(ComputedAndSystemMetricsParamWrapper paramWrapper) {
		// The wrapper is split: `allResources` drives the routing and only `param` is forwarded.
		return executeOnResourcesByUuid("getComputedAndSystemMetrics", paramWrapper.allResources, ComputedAndSystemMetricsResult.class, paramWrapper.param);
	}

	public LoadSymptomAssignmentResult loadAssignmentCacheForResources(Set<Integer> resourceIds) {
		// Keyed by integer resource ids rather than UUIDs, so it uses the direct region route
		// instead of `PlatformServer`.
		return executeOnResources("loadAssignmentCacheForResources", LoadSymptomAssignmentResult.class, resourceIds);
	}

	public Result<Boolean> updateResSympRegion(Integer resourceId, AlertSymptomAssignmentUtil.SymptomAssignmentInfo remove, AlertSymptomAssignmentUtil.SymptomAssignmentInfo add) {
		// The raw `Result.class` is accepted as `Result<Boolean>` through an unchecked conversion,
		// so the element type is not checked at run time.
		return executeOnResource("updateResSympRegion", Result.class, resourceId, remove, add);
	}

	// -------------------------------
	// Execute Gemfire RegionFunction on resources in resource-symptom cache
	// -------------------------------
	protected <T extends PlatformResult> T executeOnResources(String funcName, Class<T> resultType, Collection<Integer> resources, Object... args) {
		PlatformTracer tracer = newTracer(funcName);
		// The function id is prefixed with the interface's simple name, for example
		// "AnalyticsInternalInterface.loadAssignmentCacheForResources", while the tracer uses the
		// client's name.
		String funcFullName = AnalyticsInternalInterface.class.getSimpleName() + "." + funcName;
		// The whole id collection becomes the region argument and is not placed in `args`.
		RegionArgumentCollection<Integer> regArgument = new RegionArgumentCollection<Integer>(resources);
		// `UserContextHolder.get()` forwards the calling thread's user context. Unlike the
		// `PlatformServer` routes, a failed result is returned without being logged.
		T result = GemfireFunctionExecutor.onRegionPR(funcFullName, "ANALYTICS_RESOURCE_CACHE_REGION", UserContextHolder.get(), resultType, tracer, regArgument, args);
		tracer.end();
		return result;
	}

	// -------------------------------
	// Execute Gemfire RegionFunction on resource in resource-symptom cache
	// -------------------------------
	protected <T extends PlatformResult> T executeOnResource(String funcName, Class<T> resultType, Integer resourceId, Object... args) {
		PlatformTracer tracer = newTracer(funcName);
		String funcFullName = AnalyticsInternalInterface.class.getSimpleName() + "." + funcName;
		// A single id is sent as the region key, and `args` carries only the remaining parameters.
		RegionArgumentKey<Integer> argKey = new RegionArgumentKey<Integer>(resourceId);
		T result = GemfireFunctionExecutor.onRegionPR(funcFullName, "ANALYTICS_RESOURCE_CACHE_REGION", UserContextHolder.get(), resultType, tracer, argKey, args);
		tracer.end();
		return result;
	}

}
