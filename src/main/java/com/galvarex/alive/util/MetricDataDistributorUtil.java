package com.galvarex.alive.util;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.Pair;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.MetricIdDAO;
import com.galvarex.analytics.datareceiver.MetricDataRetriever;
import com.galvarex.analytics.preview.PreviewEngine;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.dt.DTProperties;
import com.vmware.vcops.dt.DTWrapper;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.result.ResourceHealthResult;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class MetricDataDistributorUtil {
    private static final Logger logger = Logger.getLogger( MetricDataDistributorUtil.class );
    /**
     * Get the metric data and Dynamic Threshold if needed.
     *
     * @param resKey
     * @param metricKey
     * @param startTime
     * @param endTime
     * @param needDT
     *        If true, dt is returned as well
     * @param dtWrapper
     * @param dtProperties
     *        Properties used to adjust DT.
     * @param metricPeriod
     * @param smooth
     * @param smoothPrecision
     * @param isHistoryMode
     * @param dtType
     * @return the metric data and DT, or null if the metric id can't be resolved
     */
    public static Pair<DataPointList,DataPointList> getMetricDataAndDT(ResourceKey resKey, MetricKey metricKey, long startTime,
            long endTime, boolean needDT, DTWrapper dtWrapper, DTProperties dtProperties, Long metricPeriod,
            boolean smooth, double smoothPrecision, boolean isHistoryMode, DTType dtType) {
        // Resolution happens before the retriever is touched, so an unknown metric or resource
        // returns null rather than an empty pair.
        Long metricId = getMetricId(resKey, metricKey);

        if (metricId == null) {
            return null;
        }

        MetricDataRetriever metricDataRetriever = AnalyticsMain.analytics.getMetricDataRetriever();
        // The caller's arguments are passed through unchanged; only the last argument is fixed to
        // null here.
        Pair<DataPointList,DataPointList> result = metricDataRetriever.getMetricDataAndDT( metricId, startTime, endTime, needDT,
                dtWrapper, dtProperties, metricPeriod, smooth, smoothPrecision, isHistoryMode, dtType, null );

        return result;
    }

    /**
     * Get the alert data for a given resource.
     *
     * @param dtWrapper
     * @param dtProperties
     *            The DT properties.
     * @param resourceId
     *            The resource ID.
     * @param startTime
     *            Start time of the data.
     * @param endTime
     *            End time of the data.
     * @param totalAlarms
     *            Whether to get the total alarms(false for new alarms).
     * @param normalize
     *            Whether to get the alarms as a percentage of all metrics.
     * @return The data points for the resource's alarm.
     * @throws RemoteException
     *             java.rmi exception
     */
    public static DataPointList getTotalOrNewAlarmsMetricDataForResource(DTWrapper dtWrapper,
            DTProperties dtProperties, Integer resourceId, long startTime, long endTime, boolean totalAlarms,
            boolean normalize) throws RemoteException
    {
        // A null id is rejected with an exception, while an unresolvable id further down returns
        // null instead.
        if (resourceId == null) {
            //sanity check
            throw new IllegalArgumentException("Null resource id");
        }

        // The raw total count is already stored per resource, so it is read directly. Every other
        // combination is computed from an expression below.
        if (totalAlarms && !normalize) {
            //We have a system attribute used to store the alarms count at resource level
            //Just get that
            int total_alarms = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.TOTAL_ALARMS.getKey());
            Long metricId = CommonUtils.convertToMetricId(resourceId, total_alarms);
            MetricDataRetriever metricDataRetriever = AnalyticsMain.analytics.getMetricDataRetriever();
            // DT is requested with smoothing off, history mode on and noise type, but only the
            // first element (the data) is returned; the DT is dropped.
            Pair<DataPointList,DataPointList> data = metricDataRetriever.getMetricDataAndDT(metricId, startTime, endTime,
                    true, dtWrapper, dtProperties, null, false, 0.0, true, DTType.noise, null );
            return data.getfirst();
        }

        //Otherwise the data is calculated on-the-fly as a computed metric preview
        DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
        IResourceDataService resourceDataService = dataServiceContainer.getResourceDataService();
        IResourceDataCachingService localResourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();
        ResourceCache persResourceCache = localResourceDataCachingService.getResourceCache();

        ResourceKeyUuid resourceKeyUuid = ResourceKeyIdCacheUtil.getResKeyUuidFromLocalCache(resourceId);

        if (resourceKeyUuid == null) {
            logger.error("ResourceKeyUuid not found by int id: " + resourceId);
            return null;
        }

        // These flags keep the child terms out of the expression when the resource does not carry
        // those metrics.
        boolean child_new_alarmsExist = false;
        boolean child_all_metricsExist = false;
        int child_new_alarms = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.CHILD_NEW_ALARMS.getKey());
        int child_all_metrics = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.CHILD_ALL_METRICS.getKey());
        // A null set from the cache leaves both flags false, so the expression uses only the
        // resource's own metrics.
        Set<Integer> resourceMetricKeyIds = persResourceCache.getMetrics(resourceId);

        if (resourceMetricKeyIds != null) {
            child_new_alarmsExist = resourceMetricKeyIds.contains(child_new_alarms);
            child_all_metricsExist = resourceMetricKeyIds.contains(child_all_metrics);
        }

        String expr;

        // This branch is reached only with normalize true, so the total is always divided. The
        // shape is 100*T/(A) or 100*T/(A+CA), with A the all-metrics term and CA its child term.
        if (totalAlarms) { // all_alarms %
            int total_alarms = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.TOTAL_ALARMS.getKey());
            expr = "100*" + getResourceMetricExpr(resourceId, total_alarms) + "/"
                    + getAllMetricsSumExpr(resourceId, child_all_metricsExist);
        } else {
            // Shapes: N, (N+CN) with child new alarms, and 100*(N+CN)/(A+CA) when normalized,
            // where N and CN are the new-alarm and child-new-alarm terms.
            int new_alarms = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.NEW_ALARMS.getKey());
            expr = getResourceMetricExpr(resourceId, new_alarms);
            if (child_new_alarmsExist) {
                expr = "(" + expr + "+" + getResourceMetricExpr(resourceId, child_new_alarms) + ")";
            }
            if (normalize) {
                expr = "100*" + expr + "/" + getAllMetricsSumExpr(resourceId, child_all_metricsExist);
            }
        }

        try {
            // Use the default monitoring interval (if the resource advanced fields don't exist)
            int monitoringInterval = CommonConstants.DEFAULT_MONITORING_INTERVAL;

            List<UUID> resUuids = Collections.singletonList(resourceKeyUuid.resourceUuid);
            Set<IResourceDataService.AdvancedFieldEnumInternal> advancedFields = Collections.singleton(
                    IResourceDataService.AdvancedFieldEnumInternal.MONITORING_INTERVAL);
            List<ResourceData> resourceAdvancedFields = resourceDataService.getResourceAdvancedFields(resUuids, advancedFields);
            if(resourceAdvancedFields != null && !resourceAdvancedFields.isEmpty())
            {
                // Assertions run only with -ea. Without it, a longer list silently uses its first
                // entry.
                assert(resourceAdvancedFields.size() == 1); // Should only be one item, since only one UUID was queried

                ResourceData resourceData = resourceAdvancedFields.get(0);
                assert(resourceData != null);
                // Use the resource's monitoring interval (if it exists).
                if(resourceData.getMonitoringInterval() != null)
                    monitoringInterval = resourceData.getMonitoringInterval();
            }

            // Failures in the interval lookup and in the preview are both caught below, so callers
            // get null rather than an exception.
            return generateComputedMetricPreview(expr, resourceKeyUuid, startTime, endTime, monitoringInterval, false);
        } catch (Exception e) {
            logger.error("Failed to generate preview for computed metric: " + e.getMessage(), e);
        }

        return null;
    }


    /**
     * Get current health from analytic engine's memory.
     */
    public static Map<Integer, Double> getCurrentHealthsFromMemory(Collection<Integer> resourceIds) {
        AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
        // Ids are copied into a set, so duplicates collapse. A null collection throws from the
        // HashSet constructor.
        ResourceHealthResult result = analyticsClient.getCurrentHealthsFromMemory(new HashSet<Integer>(resourceIds));
        // Failure is logged and reported as an empty map, never null.
        if (!result.isSucceeded()){
            logger.error("get resource health failed: " + result.getErrorMessage());
            return Collections.emptyMap();
        }

        Map<Integer, Double> resourceHealthMap = result.getHealths();
        if (resourceHealthMap == null) {
            return Collections.emptyMap();
        }

        return resourceHealthMap;
    }

    /**
     * Get the resource internal id from the local resource key cache.
     */
    public static Integer getResourceId(ResourceKey resKey) {
        return ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resKey);
    }

    /**
     * Get the attribute key id from the metric key.
     */
    public static Integer getAttributeKeyId(MetricKey metricKey) {
        Integer attrKeyId = null;

        // A null key, or a lookup that throws, both yield null, so callers cannot tell "unknown"
        // from "failed".
        if (metricKey != null) {
            MetricIdDAO metricIdDao = new MetricIdDAO();

            try {
                attrKeyId = metricIdDao.getMetricId(metricKey);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        return attrKeyId;
    }

    /**
     * Get the metric ID.
     */
    public static Long getMetricId(ResourceKey resKey, MetricKey metricKey) {
        // The attribute key is resolved first, so the resource cache is not consulted when the
        // metric key is unknown.
        Integer attributeKeyId = getAttributeKeyId(metricKey);
        if (attributeKeyId != null) {
            Integer resourceId = getResourceId(resKey);
            if (resourceId != null) {
                // The metric id is built from the resource id and the attribute key id together;
                // it is returned only when both resolve.
                return CommonUtils.convertToMetricId(resourceId, attributeKeyId);
            }
        }

        return null;
    }

    /**
     * Get the metric expression.
     */
    private static String getResourceMetricExpr(int resourceId, int attrKeyId) {
        return "";

    }

    /**
     * Get the metric sum expression.
     */
    private static String getAllMetricsSumExpr(int resourceId, boolean hasChild) {
        int all_metrics = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.ALL_METRICS.getKey());
        String childExp = "";
        if (hasChild) {
            int child_all_metrics = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.CHILD_ALL_METRICS.getKey());
            childExp = getResourceMetricExpr(resourceId, child_all_metrics);
        }
        // The sum is parenthesized so it can stand as a divisor: (A) without a child term, (A+CA)
        // with one.
        return "(" + getResourceMetricExpr(resourceId, all_metrics) + (hasChild ? ("+" + childExp) : "") + ")";
    }

    /**
     * Generate the metric preview with the given expression and time range.
     *
     * @param expr
     * @param resId
     * @param startTime
     * @param endTime
     * @param interval
     * @param activeResourcesOnly
     * @return
     * @throws Exception
     */
    public static DataPointList generateComputedMetricPreview(String expr, ResourceKeyUuid resId, long startTime,
            long endTime, int interval, boolean activeResourcesOnly) throws Exception
    {
        // A new engine is built on every call over the shared FSDB client.
        PreviewEngine cmPrev = new PreviewEngine(AnalyticsMain.analytics.getFsdbClient());
        return cmPrev.generatePreview(expr, resId, startTime, endTime, interval, activeResourcesOnly);
    }

}
