package com.vmware.vcops.controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.vmware.statsplatform.persistence.his.HisPropertiesResult;
import com.vmware.statsplatform.persistence.his.HisShardClient;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.platform.api.PlatformInterface;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.DTTransformParam;
import com.vmware.vcops.platform.api.model.common.param.MetricDataAndDTBulkParam;
import com.vmware.vcops.platform.api.model.common.param.MetricValuesParam;
import com.vmware.vcops.platform.api.model.common.result.MetricValuesResult;
import com.vmware.vcops.platform.api.model.common.result.ResourcePropertiesResult;
import com.vmware.vcops.platform.api.model.common.result.SliceResourceCacheResult;
import com.vmware.vcops.platform.api.model.common.result.TransformedDTBulkResult;
import com.vmware.vcops.platform.common.analytics.AnalyticsInterface;
import com.vmware.vcops.platform.common.InitParam;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;
import com.vmware.vcops.platform.gemfire.RegionArgumentMap;

/**
 * The controller's dispatcher of platform calls: it runs "Interface.method" on the members of a
 * group (or of the given data units of it), or on the analytics members that hold the resources,
 * through the platform function, and merges their results.
 */
public class PlatformServer implements PlatformInterface {

    static final String ANALYTICS_RESOURCE_CACHE_REGION = "ANALYTICS_RESOURCE_CACHE_REGION";
    static final String ANALYTICS_GROUP = "ANALYTICS_GROUP";

    /** The start parameters are not read: the calls go to the groups that the environment names. */
    public PlatformServer(InitParam initParam) {
    }

    /** The metric values of the resources, from the analytics members that hold them. */
    @Override
    public MetricValuesResult getMetricValues(MetricValuesParam param) {
        PlatformTracer tracer = new PlatformTracer("PlatformServer.getMetricValues");
        MetricValuesResult result = executeOnAnalyticsRegionByResourceUuids(AnalyticsInterface.class, "getMetricValues",
                param.resourceUuids, MetricValuesResult.class, tracer, null, param);
        tracer.end();
        return result;
    }

    /** The current properties of the resources, from the historical inventory. */
    @Override
    public ResourcePropertiesResult getResourceProperties(List<UUID> resourceUuids) {
        PlatformTracer tracer = new PlatformTracer("PlatformServer.getResourceProperties");
        ResourcePropertiesResult result = new ResourcePropertiesResult();
        for (Map.Entry<UUID, HisPropertiesResult> entry : new HisShardClient().retrieveResourcePropertiesByUUIDs(resourceUuids).entrySet()) {
            Map<String, String> properties = new java.util.HashMap<String, String>();
            for (Map.Entry<String, List<HisPropertiesResult.PropertyPeriod>> property : entry.getValue().getProperties().entrySet()) {
                List<HisPropertiesResult.PropertyPeriod> periods = property.getValue();
                properties.put(property.getKey(), periods.get(periods.size() - 1).getValue());
            }
            result.addResourceProperties(entry.getKey(), properties);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /** The resource caches of the analytics members of the data units (all for null). */
    @Override
    public SliceResourceCacheResult getSliceResourceCachesInfo(Set<LDUID> ldus) {
        PlatformTracer tracer = new PlatformTracer("PlatformServer.getSliceResourceCachesInfo");
        SliceResourceCacheResult result = execute(AnalyticsInterface.class, "getSliceResourceCachesInfo", SliceResourceCacheResult.class,
                ldus, ANALYTICS_GROUP, true, tracer, null);
        tracer.end();
        return result;
    }

    /** The transformed dynamic thresholds of the resources, from the analytics members that hold them. */
    @Override
    public TransformedDTBulkResult getTransformedDTBulk(MetricDataAndDTBulkParam param, DTTransformParam dtTransformParam) {
        PlatformTracer tracer = new PlatformTracer("PlatformServer.getTransformedDTBulk");
        Map<Integer, ResourceKeyUuid> resources = ResourceKeyIdCacheUtil.getFullInternalIdToResourceKeyUuidMap(param.resourceKeyUuids);
        TransformedDTBulkResult result = GemfireFunctionExecutor.onRegionPR(AnalyticsInterface.class.getSimpleName()
                + ".getTransformedDTBulk", ANALYTICS_RESOURCE_CACHE_REGION, UserContextHolder.get(), TransformedDTBulkResult.class,
                tracer, new RegionArgumentMap<Integer, ResourceKeyUuid>(resources), param, dtTransformParam);
        tracer.end();
        return result;
    }

    /** The group of the member of a data unit within ANALYTICS_GROUP, such as Analytics-1; the callers name no other. */
    private static String lduGroup(String group, LDUID ldu) {
        if (!ANALYTICS_GROUP.equals(group)) {
            throw new IllegalArgumentException("Group " + group + " has no member per data unit");
        }
        return PlatformEnvironment.ANALYTICS_PREFIX + ldu;
    }

    private static Object[] join(Object[] prefixArgs, Object[] args) {
        List<Object> all = new ArrayList<Object>();
        if (prefixArgs != null) {
            all.addAll(Arrays.asList(prefixArgs));
        }
        if (args != null) {
            all.addAll(Arrays.asList(args));
        }
        return all.toArray();
    }

    /**
     * Runs the method on the members of the group, or on those of the data units when ldus is not
     * null: with mergeResults the results of all data units merged, else that of the first that
     * succeeds. prefixArgs (may be null) come before args.
     */
    public <T extends PlatformResult> T execute(Class<?> iface, String funcName, Class<T> resultType, Set<LDUID> ldus, String group,
            boolean mergeResults, PlatformTracer tracer, Object[] prefixArgs, Object... args) {
        String call = iface.getSimpleName() + "." + funcName;
        Object[] callArgs = join(prefixArgs, args);
        if (ldus == null) {
            return GemfireFunctionExecutor.onMembersPR(call, group, UserContextHolder.get(), callArgs, resultType, tracer);
        }
        T merged = null;
        for (LDUID ldu : ldus) {
            T result = GemfireFunctionExecutor.onMembersPR(call, lduGroup(group, ldu), UserContextHolder.get(), callArgs, resultType,
                    tracer);
            if (!mergeResults && !result.anyFailure()) {
                return result;
            }
            if (merged == null) {
                merged = result;
            } else {
                merged.merge(result);
            }
        }
        return merged != null ? merged
                : PlatformResult.createErrorResult(resultType, call + ": no data unit given", null, tracer);
    }

    /**
     * Runs the method on the analytics members that hold the resources; each gets, as its first
     * argument, its resources by internal id with their UUIDs. Resources unknown to the inventory
     * are left out.
     */
    public <T extends PlatformResult> T executeOnAnalyticsRegionByResourceUuids(Class<?> iface, String funcName, Set<UUID> resourceUuids,
            Class<T> resultType, PlatformTracer tracer, Object[] prefixArgs, Object... args) {
        Map<UUID, Integer> ids = ResourceKeyIdCacheUtil.getUuidInternalIdsFromLocalCache(resourceUuids);
        Map<Integer, UUID> resources = new java.util.HashMap<Integer, UUID>();
        for (Map.Entry<UUID, Integer> id : ids.entrySet()) {
            resources.put(id.getValue(), id.getKey());
        }
        return GemfireFunctionExecutor.onRegionPR(iface.getSimpleName() + "." + funcName, ANALYTICS_RESOURCE_CACHE_REGION,
                UserContextHolder.get(), resultType, tracer, new RegionArgumentMap<Integer, UUID>(resources), join(prefixArgs, args));
    }
}
