package com.vmware.vcops.analytics;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.DataDecomposerParameters;
import com.galvarex.alive.common.util.Pair;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.alive.util.MetricDataDistributorUtil;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.data_decomposition.DataDecomposer;
import com.galvarex.analytics.data_decomposition.DataDecomposerConfig;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.datareceiver.MetricDataRetriever;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.analytics.alertdef.AlertDefinitionCache;
import com.vmware.vcops.analytics.recommendation.RecommendationCache;
import com.vmware.vcops.analytics.retriever.MetricLastValuesRetriever;
import com.vmware.vcops.analytics.retriever.SparklinesRetriever;
import com.vmware.vcops.analytics.statsprovider.impl.DTProcessUtil;
import com.vmware.vcops.analytics.statsprovider.impl.DTTransformFilterType;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.common.stats.DataPoint;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.dt.DTProperties;
import com.vmware.vcops.dt.DTWrapper;
import com.vmware.vcops.federation.ILDUEntity;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.alertdefinition.AlertDefinitionResult;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefQuerySpec;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.DTTransformParam;
import com.vmware.vcops.platform.api.model.common.param.DataIntervalParam;
import com.vmware.vcops.platform.api.model.common.param.MetricDataAndDTBulkParam;
import com.vmware.vcops.platform.api.model.common.param.MetricStringValuesParam;
import com.vmware.vcops.platform.api.model.common.param.MetricValuesParam;
import com.vmware.vcops.platform.api.model.common.param.SparkLineParam;
import com.vmware.vcops.platform.api.model.common.result.DataIntervalResult;
import com.vmware.vcops.platform.api.model.common.result.DataPointListResult;
import com.vmware.vcops.platform.api.model.common.result.HealthResult;
import com.vmware.vcops.platform.api.model.common.result.MapResult;
import com.vmware.vcops.platform.api.model.common.result.MetricDataAndDTBulkResult;
import com.vmware.vcops.platform.api.model.common.result.MetricDataDecompositionResult;
import com.vmware.vcops.platform.api.model.common.result.MetricStringValuesResult;
import com.vmware.vcops.platform.api.model.common.result.MetricValuesResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsAndProjectionBaseLineResult;
import com.vmware.vcops.platform.api.model.common.result.SparkLineResult;
import com.vmware.vcops.platform.api.model.common.result.SymptomDefinitionResult;
import com.vmware.vcops.platform.api.model.common.result.TransformedDTBulkResult;
import com.vmware.vcops.platform.api.model.recommendation.RecommendationQuerySpec;
import com.vmware.vcops.platform.api.model.recommendation.RecommendationResult;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefQuerySpec;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.analytics.AnalyticsInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.log4j.Logger;

/**
 * Serves analytics queries for the resources of this node. Each public method opens a tracer named
 * after itself and hands it back on the result. Most methods turn any exception into an error
 * result carrying the message, so callers get a result object rather than a thrown exception.
 */
public class AnalyticsServer implements ILDUEntity, AnalyticsInterface {
    private static final Logger logger = Logger.getLogger(AnalyticsServer.class);

    
    public TransformedDTBulkResult getTransformedDTBulk(Map<Integer, ResourceKeyUuid> resources,
                                                        MetricDataAndDTBulkParam dtParam, DTTransformParam dtTransformParam) {
    	
        PlatformTracer tracer = newTracer("getTransformedDTBulk");
        TransformedDTBulkResult result = new TransformedDTBulkResult();
        try {
            MetricDataAndDTBulkResult dtResult = getMetricDataAndDTBulk(resources, dtParam);
            // need to get capacity metric values for DT transform
            MetricValuesResult capacityValueResult = null;
            // Capacity values are fetched only for the max-threshold filter. For every other
            // filter type, null is passed on as the capacity input.
            if (DTTransformFilterType.MAX_TRANSFORM_THRESHOLD_FILTER.getName().equals(
                        dtTransformParam.getDtTransformFilterTypeName())) {
                Map<Integer, UUID> resourceUuidMap = convertResourceKeyMapToUuidMap(resources);
                MetricValuesParam metricValuesParam = new MetricValuesParam();
                // The set drops duplicate UUIDs when two internal ids map to the same resource.
                metricValuesParam.resourceUuids = new HashSet<UUID>(resourceUuidMap.values());
                metricValuesParam.metricKeys = dtTransformParam.getCapacityMetricKeys();
                capacityValueResult = this.getMetricValues(resourceUuidMap,
                                      metricValuesParam);
            }
            IResourceDataCachingService resourceDataCachingService =
                AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService();
            // The start time of the data request is passed on as well, so the transform works on
            // the same window the data was read for.
            Map<ResourceKey, Map<MetricKey, List<DataPoint>>> transformedDTMap = DTProcessUtil.processDTResults(
                        resourceDataCachingService, dtResult, capacityValueResult,
                        dtTransformParam, dtParam.startTime);
            result.setTransformedDTMap(transformedDTMap);
            result.setTracer(tracer);
        } catch (Exception e) {
            // The partly built result is dropped. The caller gets only the message and the tracer,
            // which is still ended below.
            result = new TransformedDTBulkResult(e.getMessage(), tracer);
            logger.error(e.getMessage(), e);
        }
        tracer.end();
        return result;
    }

    private Map<Integer, UUID> convertResourceKeyMapToUuidMap(Map<Integer, ResourceKeyUuid> resourceKeyMap) {

        // A null or empty input gives a new empty map, never null. Callers can therefore read
        // values() without a check.
        if (resourceKeyMap == null || resourceKeyMap.isEmpty()) {
            return new HashMap<Integer, UUID>();
        }
        Map<Integer, UUID> resourceUuidMap = new HashMap<Integer, UUID>();
        for (Map.Entry<Integer, ResourceKeyUuid> resourceKeyEntry : resourceKeyMap.entrySet()) {
            // Keys stay the caller's integer ids; only the value is reduced to its UUID.
            resourceUuidMap.put(resourceKeyEntry.getKey(), resourceKeyEntry.getValue().resourceUuid);
        }
        return resourceUuidMap;
    }

    public SparkLineResult getSparkLines(Map<Integer, UUID> resourcesIdtoUuid, SparkLineParam param) {
        PlatformTracer tracer = newTracer("getSparkLines");
        SparkLineResult result = null;
        try {
            SparklinesRetriever retriever = new SparklinesRetriever(resourcesIdtoUuid, param);
            result = retriever.retrieve();
            // The retriever's tracer is nested under this one so its timings show up inside this
            // call.
            tracer.add(result.getTracer());
            result.setTracer(tracer.end());
        } catch (Exception e) {
            result = new SparkLineResult(e.getMessage(), tracer);
        }
        return result;
    }

    public DataPointListResult getTotalOrNewAlarmsMetricDataForResource(ResourceKeyUuid resourceKeyUuid,
                                                                        long startTime, long endTime, boolean totalAlarms, boolean normalize) {
        PlatformTracer tracer = newTracer("getTotalOrNewAlarmsMetricDataForResource");
        // This placeholder is returned as-is when the resource resolves but no data comes back.
        // The caller then gets a result with no list and no error.
        DataPointListResult result = new DataPointListResult(null);
        try {
            Integer resId;
            resId = ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resourceKeyUuid);

            if (resId != null) {
                DTWrapper dtWrapper = AnalyticsMain.analytics.getDTWrapper();
                DTProperties dtProperties = AnalyticsMain.analytics.getAnalyticsConfiguration().getDTProperties();
                DataPointList dpl = MetricDataDistributorUtil.getTotalOrNewAlarmsMetricDataForResource(dtWrapper, dtProperties, 
                                                           resId, startTime, endTime, totalAlarms, normalize);
                if (dpl != null) {
                    result = new DataPointListResult(dpl);
                }
                result.setTracer(tracer);
            } else {
                // The resource could not be mapped to an internal id in the local cache, so
                // nothing was read.
                result = new DataPointListResult("Failed to get resource's internal id", tracer);
            }
        } catch (final Exception e) {
            result = new DataPointListResult(e.getMessage(), tracer);
        }
        tracer.end();
        return result;
    }


    public ResourceMetricsAndProjectionBaseLineResult getResourceMetricsAndProjectionBaseLine(ResourceKeyUuid resourceKeyUuid, Collection<MetricKey> metricKeys, 
                                                                                              long startTime, long endTime, int predictionDays, boolean predictionBaseLine, DTType dtType, String bestPluginKey) {
        // Assertions are checked only when the JVM runs with -ea. Without that, null input fails
        // inside the try and becomes an error result.
        assert (resourceKeyUuid != null && metricKeys != null);
        PlatformTracer tracer = newTracer("getResourceMetricsAndProjectionBaseLine");
        ResourceMetricsAndProjectionBaseLineResult result = new ResourceMetricsAndProjectionBaseLineResult();
        try {
            IMetricKeyDataService metricKeyDataService = ControllerMain.controller.getDataServiceContainer().getMetricKeyDataService();
            //convert metricKeys from Collection<MetricKey> to Collection<Integer>
            Map<MetricKey, Integer> metricKeyToIdMap = metricKeyDataService.getMetricKeyToIdMap(metricKeys);
           
            Set<Integer> setInt = new HashSet<Integer>();
            setInt.addAll(metricKeyToIdMap.values());
            Map<Integer, MetricKey> metricIdToStringMap = metricKeyDataService.getMetricIdToKeyMap(setInt);
            
            //Convert resourceKey to resourceKeyId (Integer)
            Integer resId;
            // The resource is first resolved to its UUID and then to the internal id used by the
            // stored data.
            UUID resourceUuid = ResourceKeyIdCacheUtil.getResourceUuidFromLocalCache(resourceKeyUuid);
            resId = ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resourceUuid);
        
            if (resId != null) {
            	MetricDataRetriever metricDataRetriever = AnalyticsMain.analytics.getMetricDataRetriever();
            	DTWrapper dtWrapper = AnalyticsMain.analytics.getDTWrapper();
            	Map<Integer, Pair<DataPointList, DataPointList>> rmpbl = metricDataRetriever.getResourceMetricsAndProjectionBaseLine(dtWrapper, resId, metricKeyToIdMap.values(), startTime, endTime, predictionDays, predictionBaseLine, dtType, bestPluginKey);               
            	
            	//normalize Map<Integer, Pair<DataPointList, DataPointList>> to Map<MetricKey, Pair<DataPointList, DataPointList>>
            	Map<MetricKey, Pair<DataPointList, DataPointList>> rmpblConv = new HashMap<MetricKey, Pair<DataPointList, DataPointList>>();
            	
            	// If the retriever returns null, the empty result is kept and still gets the
            	// tracer.
            	if (rmpbl != null) {
            		result = new ResourceMetricsAndProjectionBaseLineResult();
            		for (Map.Entry<Integer, Pair<DataPointList, DataPointList>> el : rmpbl.entrySet()) {
            			rmpblConv.put(metricIdToStringMap.get(el.getKey()), el.getValue());
            		}
                    result.addMetricsAndProjectionBaseLines(resourceUuid, rmpblConv);  
            	}
            	result.setTracer(tracer);
            } else {
                result = new ResourceMetricsAndProjectionBaseLineResult("Failed to get resource's internal id", tracer);
            }
        } catch (final Exception e) {
            result = new ResourceMetricsAndProjectionBaseLineResult(e.getMessage(), tracer);
        }
        tracer.end();
        return result;
    }


    /**
     * The tracer is set after the try in both paths, so it overwrites whatever tracer the cache
     * put on its result.
     */
    public SymptomDefinitionResult querySymptomDef(SymptomDefQuerySpec querySpec) {
        PlatformTracer tracer = newTracer("querySymptomDef");
        SymptomDefinitionResult result;
        try {
            SymptomDefinitionCache sdc = SymptomDefinitionCache.getInstance();
            result = sdc.querySymptomDef(querySpec);
        } catch (final Exception e) {
            logger.error("Error in querying symptom definitions: " + e.getMessage(), e);
            result = new SymptomDefinitionResult(e.getMessage(), tracer);
        }
        result.setTracer(tracer.end());
        return result;
    }

    public DataIntervalResult getDataIntervals(DataIntervalParam param) {
        PlatformTracer tracer = newTracer("getDataIntervals");
        DataIntervalResult result = null;
        try {
            // The result is created inside the try so that a failed cache lookup replaces it with
            // an error result.
            result = new DataIntervalResult();
            ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(param.resourceUuid);
            result.addIntervals(param.resourceUuid, resourceCache.getDataIntervals(param.metricKeys));
        } catch (final Exception e) {
            logger.error("Error in querying data intervals: " + e.getMessage(), e);
            result = new DataIntervalResult(e.getMessage(), tracer);
        }
        result.setTracer(tracer.end());
        return result;
    }


    /**
     * Answers straight from the symptom-definition cache. Failures come back as an error result
     * with the tracer ended.
     */
    public MapResult<String, String> getOverridingBadgeSymptomDefinitions(Collection<String> allAllBadgeSymptoms) {
        PlatformTracer tracer = newTracer("getOverridingBadgeSymptomDefinitions");
        MapResult<String, String> result = null;
        try {
            SymptomDefinitionCache sdc = SymptomDefinitionCache.getInstance();
            Map<String, String> resultMap = sdc.getOverridingBadgeSymptomDefinitions(allAllBadgeSymptoms);
            result = new MapResult<String, String>(resultMap);
        } catch (final Exception e) {
            logger.error("Error in getting overriding badge symptom definitions: " + e.getMessage(), e);
            result = new MapResult<String, String>(e.getMessage(), tracer);
        }
        result.setTracer(tracer.end());
        return result;
    }

    public AlertDefinitionResult queryAlertDef(AlertDefQuerySpec querySpec) {
        PlatformTracer tracer = newTracer("queryAlertDef");
        AlertDefinitionResult result;
        try {
            AlertDefinitionCache adc = AlertDefinitionCache.getInstance();
            result = adc.queryAlertDef(querySpec);
        } catch (final Exception e) {
            logger.error("Error in querying alert definitions: " + e.getMessage(), e);
            result = new AlertDefinitionResult(e.getMessage(), tracer);
        }
        result.setTracer(tracer.end());
        return result;
    }

    public RecommendationResult queryRecommendations(RecommendationQuerySpec querySpec) {
        PlatformTracer tracer = newTracer("queryRecommendations");
        RecommendationResult result;
        try {
            result = RecommendationCache.getInstance().queryRecommendations(querySpec);
        } catch (Exception e) {
            result = new RecommendationResult(e.getMessage(), tracer);
            logger.error("Error in querying recommendation definitions: " + e.getMessage(), e);
        }
        // Unlike the sibling query methods, this one attaches the tracer without ending it here.
        result.setTracer(tracer);
        return result;
    }

    public HealthResult getLastHealthsFromFSDB(Map<LDUID, List<ResourceKeyUuid>> lduidToResourceMap, long startTime,
                                               long endTime, int sleepTime) {
        // Only the resources listed under this node's home id are read; entries for other ids are
        // ignored.
        Collection<ResourceKeyUuid> resourceKeys = lduidToResourceMap.get(getHomeLDUId());
        PlatformTracer tracer = newTracer("getLastHealthsFromFSDB");
        HealthResult result = new HealthResult();
        Date start = new Date();
        try {
            Integer healthMetricId32 = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.HEALTH.getKey());
            for (ResourceKeyUuid rk : resourceKeys) {
                UUID resourceUuid = ResourceKeyIdCacheUtil.getResourceUuidFromLocalCache(rk);
                Integer resId = ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resourceUuid);

                if (resId != null) {
                    // The health attribute id is combined with each resource's internal id to form
                    // the metric id that is read.
                    long metricId = CommonUtils.convertToMetricId(resId, healthMetricId32);
                    DataPointList dpList = AnalyticsMain.analytics.getMetricDataRetriever().getDataPointList(metricId, startTime, endTime);
                    if (dpList != null) {
                        double[] values = dpList.getValues();
                        if (values.length > 0) {
                            // Only the last element of the returned values is kept as the
                            // resource's health. Resources with no points in the window get no
                            // entry.
                            Double healthValue = Double.valueOf(values[values.length - 1]);
                            result.addHealth(resourceUuid, healthValue);
                        }
                    }
                    // Pause between resource reads for sleepTime milliseconds.
                    if (sleepTime > 0) {
                        Thread.sleep(sleepTime);
                    }
                } else {
                    // One unresolved resource does not stop the loop. Its error is merged in, and
                    // the result is marked as only partly succeeded.
                    result.merge(new HealthResult("Failed to get internal id for resource: " + rk, tracer));
                    result.setSucceededPartially(true);
                }
            }

            if (logger.isInfoEnabled()) {
                Date end = new Date();
                // The read time is in milliseconds and includes the sleeps.
                logger.info("Read Health data for " + resourceKeys.size() + " resources. " +
                            "Total read time = " + (end.getTime() - start.getTime()) + ". Sleep = " + sleepTime +
                            " millis.");
            }

            result.setTracer(tracer);
        } catch (final Exception e) {
            // Any exception, including an interrupt during the sleep, replaces the result, so
            // healths already collected are lost.
            result = new HealthResult(e.getMessage(), tracer);
        }
        tracer.end();
        return result;
    }

    /**
     * Unlike most methods here, this one has no try/catch, so exceptions reach the caller.
     * getTransformedDTBulk relies on its own catch for that.
     */
    public MetricValuesResult getMetricValues(Map<Integer, UUID> resources,
                                              MetricValuesParam param) {
        assert (resources != null && !resources.isEmpty());
        assert (param != null);
        PlatformTracer tracer = newTracer("getMetricValues");
        // The resource set always comes from the resources map. Any resourceUuids already on param
        // are ignored.
        Set<UUID> resUuids = new HashSet<UUID>(resources.values());

        // A copy is built so that the caller's param is not changed when its resource set is
        // replaced.
        MetricValuesParam paramFiltered = new MetricValuesParam();
        paramFiltered.resourceUuids = resUuids;
        paramFiltered.metricKeys = param.metricKeys;
        paramFiltered.attrKeys = param.attrKeys;
        paramFiltered.retrieveDetails = param.retrieveDetails;
        paramFiltered.outdatedCycleCount = param.outdatedCycleCount;
        paramFiltered.fillStringValues = param.fillStringValues;
        paramFiltered.fillLocalizedNames = param.fillLocalizedNames;
        assert (!paramFiltered.isEmptySelection());

        MetricLastValuesRetriever retriever = new MetricLastValuesRetriever(paramFiltered);
        MetricValuesResult result = retriever.retrieve();
        tracer.add(result.getTracer());
        result.setTracer(tracer.end());

        return result;
    }

    public MetricStringValuesResult getMetricStringValues(MetricStringValuesParam param) {
        PlatformTracer tracer = newTracer("getMetricStringValues");
        MetricStringValuesResult result;
        if (param != null) {
            // Both a null list and an empty list give error code 100.
            if (param.doubleValues != null && !param.doubleValues.isEmpty()) {
                Map<Double, String> values = new HashMap<Double, String>(param.doubleValues.size());
                for (Double doubleValue : param.doubleValues) {
                    // Null entries are skipped rather than failing the call.
                    if (doubleValue == null) {
                        continue;
                    }
                    String stringValue = AnalyticsEngine.getStringValue(doubleValue);
                    // Values with no string mapping are left out, so the map can be smaller than
                    // the input. Repeated values collapse into one entry.
                    if (stringValue != null) {
                        values.put(doubleValue, stringValue);
                    }
                }
                result = new MetricStringValuesResult(values);
            } else {
                PlatformError error = new PlatformError(LocalizedMsg._tr("%1 is null or empty",
                            new Object[]{"MetricsStringValuesParam.doubleValues"}),
                            Integer.valueOf(100));
                result = new MetricStringValuesResult(error, tracer);
            }
        } else {
            PlatformError error = new PlatformError(LocalizedMsg._tr("%1 is null",
                        new Object[]{"MetricsStringValuesParam"}),
                        Integer.valueOf(100));
            result = new MetricStringValuesResult(error, tracer);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Builds a list of (internal resource id, metric id) pairs and decomposes their data over the
     * given window.
     */
    public MetricDataDecompositionResult getDecompositionObject(Map<UUID,Collection<MetricKey>> resourceToMetricKeys, Long startDate,
                                                                Long endDate, double hardThreshold, boolean isUpper ,DataDecomposerParameters parameters) {
        PlatformTracer tracer = newTracer("getDecompositionObject");
        MetricDataDecompositionResult result = new MetricDataDecompositionResult();
        try {
            IMetricKeyDataService metricKeyDataService = ControllerMain.controller.getDataServiceContainer().getMetricKeyDataService();
            List<Pair<Integer, Integer>> metricIds = new ArrayList<Pair<Integer, Integer>>();
            for (Map.Entry<UUID, Collection<MetricKey>> entry : resourceToMetricKeys.entrySet()) {
                for (MetricKey mk : entry.getValue()) {
                    UUID resourceUuid = entry.getKey();
                    // The lookup runs once per metric key. A resource that cannot be resolved
                    // therefore adds one error for each of its keys; three keys give three
                    // entries.
                    Integer resId = ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resourceUuid);
                    if (resId != null) {
                        Integer attrKeyId = metricKeyDataService.getMetricIdByKey(mk);
                        assert(attrKeyId != null);
                        metricIds.add(new Pair<Integer, Integer>(resId, attrKeyId));
                    } else {
                        result.merge(new HealthResult("Failed to get internal id for resource: " + resourceUuid, tracer));
                        result.setSucceededPartially(true);
                    }
                }
            }

            // The decomposer runs only if at least one pair resolved. Otherwise the result holds
            // just the merged errors.
            if (metricIds.size() > 0) {
                DataDecomposerConfig ddConfig = DataDecomposerConfig.fromAnalyticsConfiguration(AnalyticsMain.analytics.getAnalyticsConfiguration());
                DataDecomposer dd = new DataDecomposer(ddConfig);
                MetricDataDecompositionResult metricDataDecompositionObject = dd.getMetricDataDecompositionObject(metricIds, startDate, endDate, hardThreshold, isUpper ,parameters);
                if (metricDataDecompositionObject != null) {
                    // A non-null decomposer result replaces the whole result, including any errors
                    // merged above.
                    result = metricDataDecompositionObject;
                }
            }
            result.setTracer(tracer);
        } catch (final Exception e) {
            // Any exception, for example a null map, becomes an error result with the tracer still
            // ended below.
            result = new MetricDataDecompositionResult(e.getMessage(), tracer);
        }
        tracer.end();
        return result;
    }
}
