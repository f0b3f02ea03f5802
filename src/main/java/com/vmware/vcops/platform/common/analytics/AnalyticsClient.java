/*
 * Turns Java calls into remote function calls on analytics members: each public method names an
 * AnalyticsInterface method and hands it to GemfireFunctionExecutor, either by member group
 * through onGroup or by resource key through onResources, which targets the members holding those
 * keys in the resource cache region. Both paths open a tracer, pass the caller's user context from
 * UserContextHolder, and finish in logged, which logs failures and ends the tracer. The object
 * keeps no fields, so one instance can serve any number of calls.
 */
package com.vmware.vcops.platform.common.analytics;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dt.DTMetricInfo;
import com.galvarex.alive.common.dt.DTObjectList;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParam;
import com.vmware.vcops.platform.api.model.common.result.AnalyticsInstances;
import com.vmware.vcops.platform.api.model.common.result.GenericResult;
import com.vmware.vcops.platform.api.model.common.result.ProcessParentResourcesResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceHealthResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.api.model.common.result.SetResult;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult;
import com.vmware.vcops.platform.api.model.management.result.PlatformStateResult;
import com.vmware.vcops.platform.common.analytics.AnalyticsInterface.ResourceCacheOperation;
import com.vmware.vcops.platform.common.analytics.model.param.ResourceStatusParam;
import com.vmware.vcops.platform.common.analytics.model.result.LoadCacheResult;
import com.vmware.vcops.platform.common.analytics.model.result.LoadedMetricIdsResult;
import com.vmware.vcops.platform.common.analytics.model.result.SystemAlarmMetricIdsResult;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;
import com.vmware.vcops.platform.gemfire.RegionArgument;
import com.vmware.vcops.platform.gemfire.RegionArgumentCollection;
import com.vmware.vcops.platform.gemfire.RegionArgumentKey;
import com.vmware.vcops.platform.gemfire.RegionArgumentMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

/**
 * Calls AnalyticsInterface functions: on all analytics members (ANALYTICS_GROUP), on the member
 * of a named group, or as region functions on the members that hold the resource caches of the
 * given resources. The members' results are merged into one.
 */
public class AnalyticsClient {

    private static final Logger logger = Logger.getLogger(AnalyticsClient.class);

    private static final String ANALYTICS_GROUP = "ANALYTICS_GROUP";
    /**
     * Region whose key placement decides which member a keyed call reaches; the keys sent are
     * resource ids, or adapter instance ids for the no-data-receiving calls.
     */
    private static final String RESOURCE_CACHE_REGION = "ANALYTICS_RESOURCE_CACHE_REGION";

    /**
     * The cache is only checked for null; the calls find it through Geode.
     */
    public AnalyticsClient(Cache gemfireCache) {
        if (gemfireCache == null) {
            throw new IllegalArgumentException("Gemfire cache is null");
        }
    }

    private static PlatformTracer newTracer(String methodName, PlatformTracer parentTracer) {
        // Names the trace AnalyticsClient.method and nests it under the caller's tracer when one
        // is given, so the remote time shows inside the caller's trace.
        PlatformTracer tracer = new PlatformTracer(AnalyticsClient.class.getSimpleName() + "." + methodName);
        if (parentTracer != null) {
            parentTracer.add(tracer);
        }
        return tracer;
    }

    private static String function(String methodName) {
        // Builds the name the function handler dispatches on, e.g. getLastTimestamp becomes
        // AnalyticsInterface.getLastTimestamp.
        return AnalyticsInterface.class.getSimpleName() + "." + methodName;
    }

    /**
     * Runs the method on every member of the group and merges their results.
     */
    private <T extends PlatformResult> T onGroup(String group, String methodName, Class<T> resultType, PlatformTracer parentTracer,
            Object... args) {
        PlatformTracer tracer = newTracer(methodName, parentTracer);
        // The args go as one array in declared order, and the result class tells the executor
        // which type to return.
        T result = GemfireFunctionExecutor.onMembersPR(function(methodName), group, UserContextHolder.get(), args, resultType, tracer);
        return logged(methodName, result, tracer);
    }

    /**
     * Runs the method on the members holding the resource caches of the argument's keys; each gets
     * its part of the argument as the method's first parameter.
     */
    private <T extends PlatformResult> T onResources(String methodName, Class<T> resultType, PlatformTracer parentTracer,
            RegionArgument<Integer> resources, Object... args) {
        PlatformTracer tracer = newTracer(methodName, parentTracer);
        // Unlike onGroup, the tracer comes before the arguments here, and the trailing args reach
        // every targeted member as given.
        T result = GemfireFunctionExecutor.onRegionPR(function(methodName), RESOURCE_CACHE_REGION, UserContextHolder.get(), resultType,
                tracer, resources, args);
        return logged(methodName, result, tracer);
    }

    private static <T extends PlatformResult> T logged(String methodName, T result, PlatformTracer tracer) {
        // Failures are logged but not thrown, so callers must inspect the returned result; the
        // tracer is ended on success and failure alike.
        if (result.anyFailure()) {
            logger.error(result.formatErrorMessage("AnalyticsClient." + methodName + " failed: "));
        }
        tracer.end();
        return result;
    }

    public <T extends PlatformResult> T performOperationOnAllResources(ResourceCacheOperation<T> operation, Class<T> resultType,
            PlatformTracer tracer) {
        // resultType is sent twice: once to type the merged result, once as an argument because
        // the remote method takes it as its last parameter.
        return onGroup(ANALYTICS_GROUP, "performOperationOnAllResources", resultType, tracer, operation, resultType);
    }

    /**
     * Runs the operation on the members holding the resources. The operations use the resource ids
     * only, so the ids go without their UUIDs.
     */
    public <T extends PlatformResult> T performOperationOnResources(ResourceCacheOperation<T> operation, Class<T> resultType,
            PlatformTracer tracer, Set<Integer> resourceIds) {
        // A map with null values: each id is still a key, so routing works although no UUID is
        // sent.
        Map<Integer, UUID> resources = new HashMap<Integer, UUID>();
        for (Integer resourceId : resourceIds) {
            resources.put(resourceId, null);
        }
        // The remote name is performOperationOnResourceCaches, not this method's name; the map
        // fills that method's first parameter and operation and resultType its second and third.
        return onResources("performOperationOnResourceCaches", resultType, tracer, new RegionArgumentMap<Integer, UUID>(resources),
                operation, resultType);
    }

    public LoadCacheResult loadResourceCaches(Map<Integer, PlatformConstants.ResourceCacheAction> resources) {
        return onResources("loadResourceCaches", LoadCacheResult.class, null,
                new RegionArgumentMap<Integer, PlatformConstants.ResourceCacheAction>(resources));
    }

    /**
     * Asks the member that runs the rebalance task to rebalance the resource caches.
     */
    public PlatformResult rebalanceResourceCaches(String memberName) {
        // memberName is used as the group, so the call reaches the members of a group with that
        // name.
        return onGroup(memberName, "rebalanceResourceCaches", PlatformResult.class, null);
    }

    @SuppressWarnings("unchecked")
    public Result<Long> getLastTimestamp(Integer resourceId) {
        // Only the raw Result class can be passed for a generic result type, hence the unchecked
        // conversion to Result<Long>.
        return onResources("getLastTimestamp", Result.class, null, new RegionArgumentKey<Integer>(resourceId));
    }

    @SuppressWarnings("unchecked")
    public Result<Boolean> isResourceActive(int resourceId) {
        // The int id is boxed into the routing key and arrives remotely as an Integer.
        return onResources("isResourceActive", Result.class, null, new RegionArgumentKey<Integer>(resourceId));
    }

    public LoadedMetricIdsResult getLoadedMetricIds(Set<Integer> resourceIds) {
        return onResources("getLoadedMetricIds", LoadedMetricIdsResult.class, null, new RegionArgumentCollection<Integer>(resourceIds));
    }

    public ResourceHealthResult getCurrentHealthsFromMemory(Set<Integer> resourceIds) {
        return onResources("getCurrentHealthsFromMemory", ResourceHealthResult.class, null,
                new RegionArgumentCollection<Integer>(resourceIds));
    }

    public PlatformResult cacheDTObjects(Map<Integer, DTObjectList> dtObjects) {
        return onResources("cacheDTObjects", PlatformResult.class, null, new RegionArgumentMap<Integer, DTObjectList>(dtObjects));
    }

    @SuppressWarnings("unchecked")
    public GenericResult<Map<Integer, Map<Long, DTMetricInfo>>> getDTEnabledMetricIdsByResources(Set<Integer> resourceIds,
            boolean isHealthMetricsDisabled) {
        return onResources("getDTEnabledMetricIdsByResources", GenericResult.class, null, new RegionArgumentCollection<Integer>(resourceIds),
                isHealthMetricsDisabled);
    }

    public TopNAnalysisResult getTopNAnalysisOnLatestValue(Map<Integer, ResourceKeyUuid> resources, Integer metricId, TopNAnalysisParam param) {
        return onResources("getTopNAnalysisOnLatestValue", TopNAnalysisResult.class, null,
                new RegionArgumentMap<Integer, ResourceKeyUuid>(resources), metricId, param);
    }

    /**
     * Adds the event to the resource cache of its resource.
     */
    public PlatformResult addEvent(EventBase event) {
        // The event's own resource id picks the member and is also sent as the first argument,
        // ahead of the event.
        return onResources("addEvent", PlatformResult.class, null, new RegionArgumentKey<Integer>(event.getResId()), event);
    }

    public PlatformResult updateResourceStatuses(ResourceStatusParam param) {
        // param.getResourceIds() is read once here for routing; the param itself then follows as
        // the second remote argument.
        return onResources("updateResourceStatuses", PlatformResult.class, null, new RegionArgumentCollection<Integer>(param.getResourceIds()),
                param);
    }

    public PlatformResult addNoDataReceivingEvents(Integer adapterInstanceId, Set<Integer> resourceIds) {
        // Routed by adapter instance id, not by resource id; the resource ids travel whole as the
        // second argument.
        return onResources("addNoDataReceivingEvents", PlatformResult.class, null, new RegionArgumentKey<Integer>(adapterInstanceId),
                resourceIds);
    }

    public PlatformResult removeNoDataReceivingEvents(Integer adapterInstanceId, Set<Integer> resourceIds) {
        return onResources("removeNoDataReceivingEvents", PlatformResult.class, null, new RegionArgumentKey<Integer>(adapterInstanceId),
                resourceIds);
    }

    public PlatformResult removeNDREventsOnAdapterStop(Integer resourceId, Integer adapterInstanceId) {
        // Routed by resource id; the routing key becomes the remote method's first parameter and
        // adapterInstanceId its second.
        return onResources("removeNDREventsOnAdapterStop", PlatformResult.class, null, new RegionArgumentKey<Integer>(resourceId),
                adapterInstanceId);
    }

    public SystemAlarmMetricIdsResult getSystemAlarmMetricIds() {
        return onGroup(ANALYTICS_GROUP, "getSystemAlarmMetricIds", SystemAlarmMetricIdsResult.class, null);
    }

    public AnalyticsInstances getAnalyticsInstances() {
        return onGroup(ANALYTICS_GROUP, "getAnalyticsInstances", AnalyticsInstances.class, null);
    }

    public PlatformStateResult getPlatformState() {
        PlatformTracer tracer = newTracer("getPlatformState", null);
        // Calls AnalyticsManagementInterface rather than AnalyticsInterface, so it builds the name
        // itself instead of using function, and sends null as the argument array.
        PlatformStateResult result = GemfireFunctionExecutor.onMembersPR(
                AnalyticsManagementInterface.class.getSimpleName() + ".getPlatformState", ANALYTICS_GROUP, UserContextHolder.get(), null,
                PlatformStateResult.class, tracer);
        return logged("getPlatformState", result, tracer);
    }

    /**
     * The keys of the region that the analytics members hold as primary.
     */
    @SuppressWarnings("unchecked")
    public <T> SetResult<T> getRegionKeySet(Region<T, ?> region) {
        // Only the region's name is passed; T is not checked against the remote keys, and the
        // unchecked cast takes them to match the region's key type.
        return onGroup(ANALYTICS_GROUP, "getRegionKeySet", SetResult.class, null, region.getName());
    }

    /**
     * True only when every analytics member has completed its first cache load.
     */
    public GenericResult<Boolean> isInitialAnalyticsCacheLoadCompleted() {
        String methodName = "isInitialAnalyticsCacheLoadCompleted";
        PlatformTracer tracer = newTracer(methodName, null);
        GenericResult<Boolean> result;
        try {
            // Uses onMembers rather than onMembersPR, getting one result per member so they can be
            // combined here instead of by the executor.
            List<GenericResult<Boolean>> results = GemfireFunctionExecutor.onMembers(function(methodName), ANALYTICS_GROUP,
                    UserContextHolder.get());
            // An empty answer list counts as not completed, so no answering member means false.
            boolean completed = !results.isEmpty();
            for (GenericResult<Boolean> memberResult : results) {
                // One failed member, or one false or null value, turns the whole answer false, and
                // every member's result is still checked.
                completed &= memberResult.isSucceededCompletely() && Boolean.TRUE.equals(memberResult.getValue());
            }
            result = new GenericResult<Boolean>(completed);
            result.setTracer(tracer);
        } catch (Exception e) {
            // An exception from the call becomes an error result carrying its message instead of
            // propagating, and still goes through logged.
            result = PlatformResult.createErrorResult(genericResultType(), new PlatformError(methodName + " failed: " + e.getMessage()), tracer);
        }
        return logged(methodName, result, tracer);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Class<GenericResult<Boolean>> genericResultType() {
        // The raw cast is the only way to name Class<GenericResult<Boolean>> under erasure.
        return (Class) GenericResult.class;
    }

    /**
     * Succeeds when the analytics member of the group answers.
     */
    public PlatformResult isMemberAvailable(String memberName) {
        // The GenericResult comes back typed as PlatformResult, so callers read success from its
        // status rather than from a Boolean value.
        return onGroup(memberName, "isMemberAvailable", GenericResult.class, null);
    }

    @SuppressWarnings("unchecked")
    public GenericResult<Integer> getAnalyticsResourceId(String analyticsInstanceName) {
        // The analytics instance name is used as the target group.
        return onGroup(analyticsInstanceName, "getAnalyticsResourceId", GenericResult.class, null);
    }

    public ProcessParentResourcesResult startProcessingParentResources(int cycleNumber) {
        // The three parent-resource calls go to every analytics member with the same cycleNumber;
        // processParentResources also carries the level.
        return onGroup(ANALYTICS_GROUP, "startProcessingParentResources", ProcessParentResourcesResult.class, null, cycleNumber);
    }

    public PlatformResult processParentResources(int cycleNumber, int level) {
        return onGroup(ANALYTICS_GROUP, "processParentResources", PlatformResult.class, null, cycleNumber, level);
    }

    public PlatformResult finishProcessingParentResources(int cycleNumber) {
        return onGroup(ANALYTICS_GROUP, "finishProcessingParentResources", PlatformResult.class, null, cycleNumber);
    }

    public PlatformResult stopTasksForRebalance(String memberName, Collection<String> tasks) {
        // Both rebalance-task calls target the named member's group and send the task names as one
        // collection.
        return onGroup(memberName, "stopTasksForRebalance", PlatformResult.class, null, tasks);
    }

    public PlatformResult executeTasksForRebalance(String memberName, Collection<String> tasks) {
        return onGroup(memberName, "executeTasksForRebalance", PlatformResult.class, null, tasks);
    }
}
