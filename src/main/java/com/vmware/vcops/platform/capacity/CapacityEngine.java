package com.vmware.vcops.platform.capacity;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.CapacityDatapoints;
import com.vmware.vcops.platform.api.model.common.param.ResourceDataPointsParam;
import com.vmware.vcops.platform.api.model.common.result.FiveMinCapacityMetricsResult;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The capacity engine (bean "capacityService" of the capacity Spring context), called on the shard
 * of a resource as "CapacityService.method". It serves the five-minute capacity data points that
 * the threshold checker caches per resource; its capacity model part is the stand-in's.
 */
public class CapacityEngine extends CapacityModelStandIn {

    /**
     * The cached points of each metric key from startDate up to endDate; a key with no cached points,
     * or with fewer than one per five minutes of the range, is left out.
     */
    @Override
    public FiveMinCapacityMetricsResult getFiveMinCapacityDataPoints(UUID resourceUuid, ResourceKindKey resourceKindKey,
            List<MetricKey> metricKeys, Date startDate, Date endDate) {
        Map<MetricKey, DataPointList> dataPoints = new HashMap<MetricKey, DataPointList>();
        Integer resourceId = AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService()
                .getUuidIntIds(Collections.singleton(resourceUuid)).get(resourceUuid);
        Map<Integer, CapacityDatapoints> cached = resourceId == null ? null
                : AnalyticsMain.analytics.getGemfireCommunicator().getCachedCapacityPrecomputationMetrics(resourceId);
        if (cached != null) {
            ResourceDataPointsParam range = new ResourceDataPointsParam(startDate.getTime(), endDate.getTime());
            for (MetricKey metricKey : metricKeys) {
                // the cache holds each metric under its attribute id
                CapacityDatapoints points = cached.get(AnalyticsEngine.getAttributeIdByName(metricKey));
                DataPointList pointsInRange = points == null ? null : points.getDataPoints(range);
                if (pointsInRange != null) {
                    dataPoints.put(metricKey, pointsInRange);
                }
            }
        }
        return new FiveMinCapacityMetricsResult(dataPoints);
    }
}
