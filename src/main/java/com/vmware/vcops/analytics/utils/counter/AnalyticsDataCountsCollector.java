package com.vmware.vcops.analytics.utils.counter;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.analytics.utils.ResourceCacheIterator;
import com.vmware.vcops.common.util.count.collector.DataCountCollectorBase;
import com.vmware.vcops.common.util.count.collector.DataCounter;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.param.DataCountsParam;
import com.vmware.vcops.platform.common.analytics.model.result.AnalyticsDataCountsResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Runs the metric counters chosen by the requested data types over the given resources, and can
 * also gather DT history info from each resource into the result.
 */
public class AnalyticsDataCountsCollector extends DataCountCollectorBase {
    /** Logger */
    private static final Logger logger = Logger.getLogger(AnalyticsDataCountsCollector.class);
    /** Mapping of new data counters for analytics to be run when requested data type is metric . */
    private static Map<DataCountsParam.DataTypeEnum, Class<? extends DataCounter<ResourceCache>>> metricCounters;

    static {
        // Only these four data types produce metric counts here. Any other requested type has no
        // entry in this map.
        metricCounters = new HashMap<DataCountsParam.DataTypeEnum, Class<? extends DataCounter<ResourceCache>>>();
        metricCounters.put(DataCountsParam.DataTypeEnum.METRICS_COLLECTING,
                MetricCollectingCounter.class);
        metricCounters.put(DataCountsParam.DataTypeEnum.METRICS_CONFIGURED,
                MetricConfiguredCounter.class);
        metricCounters.put(DataCountsParam.DataTypeEnum.METRICS_SUPER_METRIC,
                MetricSuperCounter.class);
        metricCounters.put(DataCountsParam.DataTypeEnum.METRICS_VCOPS_GENERATED,
                MetricVcopsGenCounter.class);
    }

    /**
     * Collects data counts for provided data types.
     * 
     * @param result
     *            the final result
     * @param parentTracer
     *            the parent tracer
     * @param resourceIds
     *            the specified resource ids to collect counts for
     * @param fetchDTHistoryInfo
     *            whether fetch dynamic threshold history information or not
     * @param dataTypes
     *            specific filter to collect data counts for
     */
    public void collect(AnalyticsDataCountsResult result, PlatformTracer parentTracer, Collection<Integer> resourceIds,
            boolean fetchDTHistoryInfo, Set<DataCountsParam.DataTypeEnum> dataTypes) {
        logger.debug("start metric counts collection");

        // tracing
        PlatformTracer tracer = newTracer(parentTracer, "collect");
        // If DT history is not wanted and no data types are given, no resource is read and the
        // result is left unchanged.
        if (fetchDTHistoryInfo || (dataTypes != null && !dataTypes.isEmpty())) {
            Map<DataCountsParam.DataTypeEnum, DataCounter<ResourceCache>> metricCounterObjects = this.getCounterObjects(dataTypes,
                    metricCounters);
            assert metricCounterObjects != null;
            // This local shadows the static class map. From here on, metricCounters means the
            // counter instances.
            Collection<DataCounter<ResourceCache>> metricCounters = metricCounterObjects.values();

            ResourceCacheIterator cacheIterator = new ResourceCacheIterator(resourceIds);
            ResourceCache resourceCache;

            // iterate over all resources
            while ((resourceCache = cacheIterator.next()) != null) {
                // Internal adapter resources are left out of metric counts, but the DT history
                // step below still sees them.
                if (!metricCounters.isEmpty() && !skipResource(resourceCache)) {
                    runCounters(resourceCache, metricCounters);
                }
                if (fetchDTHistoryInfo) {
                    resourceCache.fillDTHistoryInfo(result.engineIdAttrCount);
                }
            }
            // Runs only after every resource has been visited, so the totals are complete.
            this.fillCollectedCounts(result.dataCounts, metricCounterObjects);
        }
        // end tracing
        tracer.end();
        logger.debug("finished metric counts collection");
    }

    /**
     * Check whether resource need to be processed or not
     * 
     * @param resourceCache
     * @return true in case of one of the following: <br>
     *         the resource is internal.
     */
    private boolean skipResource(ResourceCache resourceCache) {
        // The decision depends only on the adapter kind, so every resource of an internal adapter
        // is skipped.
        if (PlatformConstants.isInternalResource(resourceCache.getAdapterKind())) {
            // skip resources of internal adapters
            return true;
        }
        return false;
    }

}
