/*
 * Routes FsdbInterface calls to the FSDB members as Geode functions. A call for one resource goes
 * to the group of the resource's first shard, or of this process's instance when the resource has
 * no shard. A call for one shard converts the shard name into its group. Calls for several
 * resources are split by group, and their results are merged. execute refuses when FSDB is
 * disabled or the group is DOWN, and it logs failures. Data queries in historic view mode cap
 * their end time first.
 */
package com.vmware.vcops.platform.common.fsdb;

import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.AnalyticsTimer;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.common.result.AvailableMetrics;
import com.vmware.vcops.platform.api.model.common.result.DataPointMapResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceAttributeLastValueResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceAvailableMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricDataPoints;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.TimeRangeResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceShardState;
import com.vmware.vcops.platform.common.fsdb.model.request.ActiveMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableTimeRangeRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.LastDataPointRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.MetricDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.ResourceAvailableMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.ResourceMetricDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.result.ResourceFsdbGapResult;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

/**
 * Calls FsdbInterface functions on the FSDB members. A resource's data is served by the FSDB of the
 * shard that owns the resource (the first of its shards in the resource to shard region; this
 * process's shard for a resource of no shard), whose Geode group is the FSDB instance name of that
 * shard. An FSDB that the FSDB state region shows down is not called.
 */
public class FsdbClient {

    private static final Logger logger = Logger.getLogger(FsdbClient.class);

    /**
     * Region names used for the lazy lookup when no region was injected. The group names are the
     * keys of the state region.
     */
    private static final String FSDB_STATE_REGION = "FSDB_STATE_REGION";
    private static final String RESOURCE_TO_SHARD_REGION = "RESOURCE_TO_SHARD_REGION";

    private final Cache cache;
    private final boolean fsdbEnabled;
    /**
     * Volatile because the setters and the lazy lookups in getFsdbGroup and isDown may write these
     * fields from different threads.
     */
    private volatile Region<String, FsdbState> fsdbStateRegion;
    private volatile Region<Integer, List<ResourceShardState>> resourceToShardRegion;
    /**
     * False by default, so end times pass limitEndTime unchanged until historic view mode is
     * switched on.
     */
    private volatile boolean hvmTimeLimit;

    /**
     * @param fsdbEnabled false when the cluster keeps no FSDB data; every call then fails
     */
    public FsdbClient(Cache cache, boolean fsdbEnabled) {
        if (cache == null) {
            throw new IllegalArgumentException("Gemfire cache is null");
        }
        this.cache = cache;
        this.fsdbEnabled = fsdbEnabled;
    }

    public void setFsdbStateRegion(Region<String, FsdbState> fsdbStateRegion) {
        this.fsdbStateRegion = fsdbStateRegion;
    }

    public void setResourceToShardRegion(Region<Integer, List<ResourceShardState>> resourceToShardRegion) {
        this.resourceToShardRegion = resourceToShardRegion;
    }

    /**
     * In historic view mode the data queries end at the analytics time, not later.
     */
    public void setHvmTimeLimit(boolean hvmTimeLimit) {
        this.hvmTimeLimit = hvmTimeLimit;
    }

    /**
     * The simple name of the interface the calls go to.
     */
    protected String getInterfaceName() {
        // Protected, so a subclass can send onFsdb calls to another interface while keeping the
        // same routing.
        return FsdbInterface.class.getSimpleName();
    }

    /**
     * The FSDB group of a shard given as a shard name ("Shard-1"), an FSDB instance name
     * ("Fsdb-1") or an instance id ("1").
     */
    protected static String getFsdbGroup(String shard) {
        // An FSDB instance name is already a group and is returned as is. A shard name is reduced
        // to its instance id by getShardInstanceId. Any other string is used as an instance id
        // directly. shard must not be null.
        if (shard.startsWith(PlatformEnvironment.FSDB_PREFIX)) {
            return shard;
        }
        String instanceId = shard.startsWith(PlatformEnvironment.SHARD_PREFIX) ? PlatformEnvironment.getShardInstanceId(shard) : shard;
        return PlatformEnvironment.constructFsdbInstanceName(instanceId);
    }

    /**
     * The FSDB group that serves the resource.
     */
    public String getFsdbGroup(Integer resourceId) {
        // Reads the field once into a local. If the region does not exist yet, the field stays
        // null and the lookup is tried again on the next call.
        Region<Integer, List<ResourceShardState>> region = resourceToShardRegion;
        if (region == null) {
            region = cache.getRegion(RESOURCE_TO_SHARD_REGION);
            resourceToShardRegion = region;
        }
        List<ResourceShardState> states = region == null ? null : region.get(resourceId);
        // A missing region, a missing entry or an empty shard list all fall back to this process's
        // instance id. Otherwise the first listed shard decides.
        String instanceId = states == null || states.isEmpty() ? PlatformEnvironment.getProcessInstanceId() : states.get(0).getInstanceId();
        return PlatformEnvironment.constructFsdbInstanceName(instanceId);
    }

    /**
     * The resources by the FSDB group that serves them.
     */
    public Map<String, Set<Integer>> getFsdbGroups(Collection<Integer> resourceIds) {
        // A TreeMap keeps the groups in name order, so callers call them and merge their results
        // in that order.
        Map<String, Set<Integer>> groups = new TreeMap<String, Set<Integer>>();
        for (Integer resourceId : resourceIds) {
            String group = getFsdbGroup(resourceId);
            Set<Integer> resources = groups.get(group);
            if (resources == null) {
                resources = new HashSet<Integer>();
                groups.put(group, resources);
            }
            // A HashSet per group drops repeated ids. For example, ids [5, 7, 5] that all map to
            // group A yield {A: {5, 7}}, so A is asked once for each resource.
            resources.add(resourceId);
        }
        return groups;
    }

    /**
     * Runs "Interface.method" on the members of the group and merges their results.
     */
    public <T extends PlatformResult> T execute(String group, String funcName, Class<T> resultType, Object... args) {
        PlatformTracer tracer = new PlatformTracer(getClass().getSimpleName() + "." + funcName);
        T result;
        // A disabled FSDB fails every call before the state region is touched. A DOWN group is
        // never called.
        if (!fsdbEnabled) {
            result = PlatformResult.createErrorResult(resultType, new PlatformError(funcName + ": FSDB is not enabled"), tracer);
        } else if (isDown(group)) {
            result = PlatformResult.createErrorResult(resultType, new PlatformError(funcName + ": " + group + " is down"), tracer);
        } else {
            result = GemfireFunctionExecutor.onMembersPR(funcName, group, UserContextHolder.get(), args, resultType, tracer);
        }
        // Logs local refusals and member-reported failures alike, with the group named in the
        // message.
        if (result.anyFailure()) {
            logger.error(result.formatErrorMessage(funcName + " on " + group + " failed: "));
        }
        tracer.end();
        return result;
    }

    private boolean isDown(String group) {
        Region<String, FsdbState> region = fsdbStateRegion;
        if (region == null) {
            region = cache.getRegion(FSDB_STATE_REGION);
            fsdbStateRegion = region;
        }
        // With no region, or no state entry for the group, the group counts as up; only an
        // explicit DOWN state blocks calls.
        FsdbState state = region == null ? null : region.get(group);
        return state != null && state.getState() == FsdbState.State.DOWN;
    }

    protected <T extends PlatformResult> T onFsdb(String group, String methodName, Class<T> resultType, Object... args) {
        // Builds <interface>.<method>, for example FsdbInterface.getMetricData, and sends it to
        // that one group.
        return execute(group, getInterfaceName() + "." + methodName, resultType, args);
    }

    protected <T extends PlatformResult> T onResource(Integer resourceId, String methodName, Class<T> resultType, Object... args) {
        return onFsdb(getFsdbGroup(resourceId), methodName, resultType, args);
    }

    /**
     * Runs the method on the FSDB of each group of the resources, with that group's resources as
     * the first argument, and merges the results.
     */
    protected <T extends PlatformResult> T onResources(Collection<Integer> resourceIds, String methodName, Class<T> resultType,
            Object request) {
        T result = null;
        for (Map.Entry<String, Set<Integer>> group : getFsdbGroups(resourceIds).entrySet()) {
            // Each group gets its own resource set as the first argument and the same whole
            // request as the second.
            T groupResult = onFsdb(group.getKey(), methodName, resultType, group.getValue(), request);
            if (result == null) {
                result = groupResult;
            } else {
                result.merge(groupResult);
            }
        }
        // An empty resource collection means no group was called. An error result is returned
        // instead of null, and its tracer is ended at once because nothing ran.
        if (result == null) {
            result = PlatformResult.createErrorResult(resultType, new PlatformError(methodName + ": no resource given"),
                    new PlatformTracer(getClass().getSimpleName() + "." + methodName).end());
        }
        return result;
    }

    /**
     * In historic view mode, ends an open or later range at the analytics time.
     */
    private long limitEndTime(long endTime) {
        long now = AnalyticsTimer.getCurrentTimeInMillis();
        // Example in historic view mode with the analytics time at 1000: an end of 0 (open) or
        // 1500 becomes 1000, and 800 stays 800. Outside that mode the end is never changed.
        return hvmTimeLimit && (endTime == 0 || endTime > now) ? now : endTime;
    }

    public DataPointMapResult getMetricData(MetricDataRequest request) {
        // Changes the caller's request in place: the start is kept and only the end is capped,
        // before routing.
        request.setTimeRange(request.getStartTime(), limitEndTime(request.getEndTime()));
        return onResource(request.resourceId, "getMetricData", DataPointMapResult.class, request);
    }

    public AvailableMetrics getAvailableMetrics(AvailableMetricsRequest request) {
        return onResource(request.resourceId, "getAvailableMetrics", AvailableMetrics.class, request);
    }

    public TimeRangeResult getAvailableTimerange(AvailableTimeRangeRequest request) {
        // The routing resource is taken from the metric id, because this request carries no
        // separate resource id.
        return onResource(CommonUtils.getResourceId(request.metricId), "getAvailableTimerange", TimeRangeResult.class, request);
    }

    public ResourceAttributeLastValueResult getLastDataPoints(LastDataPointRequest request) {
        request.setTimeRange(request.getStartTime(), limitEndTime(request.getEndTime()));
        // Routed by the keys of the resource-to-metric map. An empty map yields the "no resource
        // given" error.
        return onResources(request.mapResIdToMetricId.keySet(), "getLastDataPoints", ResourceAttributeLastValueResult.class, request);
    }

    public ResourceMetricDataPoints getResourceDataPoints(ResourceMetricDataRequest request) {
        request.setTimeRange(request.getStartTime(), limitEndTime(request.getEndTime()));
        return onResources(request.getMapResIdToAttrId().keySet(), "getResourceDataPoints", ResourceMetricDataPoints.class, request);
    }

    public ResourceAvailableMetricsResult getResourceAvailableMetrics(ResourceAvailableMetricsRequest request) {
        return onResources(request.getResourceIds(), "getResourceAvailableMetrics", ResourceAvailableMetricsResult.class, request);
    }

    public ResourceMetricsResult getActiveMetrics(ActiveMetricsRequest request) {
        return onResources(request.getResourceIds(), "getActiveMetrics", ResourceMetricsResult.class, request);
    }

    public PlatformResult saveObservations(int resourceId, Observations observations) {
        return onResource(resourceId, "saveObservations", PlatformResult.class, observations);
    }

    /**
     * Stores the observations of the forward data.
     */
    public PlatformResult saveForwardData(ForwardData forwardData) {
        // Routed by the forward data's resource id, exactly like a direct saveObservations call.
        return saveObservations(forwardData.getResourceId(), forwardData.getObservations());
    }

    public PlatformResult deleteFile(int resourceId, long startTime, long endTime) {
        // The resource id picks the group and is also sent as the first function argument, before
        // the time range.
        return onResource(resourceId, "deleteFile", PlatformResult.class, resourceId, startTime, endTime);
    }

    public ResourceFsdbGapResult getResourceFsdbGaps(String shard, int resourceId) {
        // Goes to the group of the given shard, not to the group the resource-to-shard region maps
        // the resource to.
        return onFsdb(getFsdbGroup(shard), "getResourceFsdbGaps", ResourceFsdbGapResult.class, resourceId);
    }

    public PlatformResult markAsSynchronized(String shard, int resourceId) {
        return onFsdb(getFsdbGroup(shard), "markAsSynchronized", PlatformResult.class, resourceId);
    }

    /**
     * Copies an FSDB file of the resource, with the observations that go with it, to the FSDB of
     * the target shard.
     */
    public PlatformResult saveFileContent(int resourceId, String fileName, long modTime, String targetShard, byte[] content,
            Observations observations) {
        // Sent to the target shard's group whichever shard owns the resource. The positional
        // arguments must match the remote method's parameter order.
        return onFsdb(getFsdbGroup(targetShard), "saveFileContent", PlatformResult.class, resourceId, fileName, modTime, content,
                observations);
    }

    public PlatformResult saveObservationsOnServer(String targetShard, Observations observations) {
        // Calls the same remote saveObservations as saveObservations(int, …), but on an explicit
        // shard and without a resource id argument.
        return onFsdb(getFsdbGroup(targetShard), "saveObservations", PlatformResult.class, observations);
    }
}
