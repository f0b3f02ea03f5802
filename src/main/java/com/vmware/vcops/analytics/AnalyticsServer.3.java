package com.vmware.vcops.analytics;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceStatus;
import com.galvarex.alive.common.controller.AdapterInstanceInfoResult;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.Threshold;
import com.galvarex.alive.common.dt.DTMetricInfo;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.Pair;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.datareceiver.MetricDataRetriever;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.dt.DTProperties;
import com.vmware.vcops.dt.DTWrapper;
import com.vmware.vcops.federation.ILDUEntity;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.info.CollectorStateInfo;
import com.vmware.vcops.platform.api.model.common.param.MetricDataAndDTBulkParam;
import com.vmware.vcops.platform.api.model.common.result.CollectorStateResult;
import com.vmware.vcops.platform.api.model.common.result.GenericResult;
import com.vmware.vcops.platform.api.model.common.result.MapResult;
import com.vmware.vcops.platform.api.model.common.result.MetricDataAndDTBulkResult;
import com.vmware.vcops.platform.api.model.common.result.MetricDataAndDTResult;
import com.vmware.vcops.platform.api.model.common.result.MetricHistogramResult;
import com.vmware.vcops.platform.api.model.common.result.WeatherMapDataResult;
import com.vmware.vcops.platform.common.analytics.AnalyticsInterface;
import com.vmware.vcops.platform.common.analytics.model.result.SystemAlarmMetricIdsResult;
import com.vmware.vcops.platform.common.controller.ControllerClient;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import org.apache.log4j.Logger;

/**
 * Analytics server answering metric, health, alarm, adapter instance and weather map queries,
 * each wrapped in a platform tracer.
 */
public class AnalyticsServer implements ILDUEntity, AnalyticsInterface {

   private static final Logger logger = Logger.getLogger(AnalyticsServer.class);

   /**
    * Returns DT enabled metric ids/attribute ids organized by resource id. If
    * isHealthMetricsDisabled is specified, health metrics/attributes are removed from the result.
    * 
    * @param resourceIds Ids of resources for which DT metric ids/attribute ids are requested.
    * @param isHealthMetricsDisabled If true, health metrics are filtered from result.
    * @return DT enabled metric information organized by resource id
    */
   @SuppressWarnings({"unchecked"})
   @Override
   public GenericResult<Map<Integer, Map<Long, DTMetricInfo>>> getDTEnabledMetricIdsByResources(
            Set<Integer> resourceIds, 
            boolean isHealthMetricsDisabled
         ) {

      PlatformTracer tracer = newTracer("getDTEnabledMetricIdsByResources");
      GenericResult<Map<Integer, Map<Long, DTMetricInfo>>> result = null;
      try {
         Collection<Integer> sysKeys = AnalyticsEngine.getSysAttributesKeyIdCache().values();
         Integer totalAlarmMetricId = AnalyticsEngine.getAttributeKeyIdByName(
                  CommonConstants.SystemAttributeEnum.TOTAL_ALARMS.getKey());
         Integer activeAlarms = AnalyticsEngine.getAttributeKeyIdByName(
                  CommonConstants.SystemAttributeEnum.ACTIVE_ALARMS.getKey());
         Integer allMetrics = AnalyticsEngine.getAttributeKeyIdByName(
                  CommonConstants.SystemAttributeEnum.ALL_METRICS.getKey());
         Collection<Integer> excludeAttrKeyIds = new ArrayList<Integer>();
         excludeAttrKeyIds.add(totalAlarmMetricId);
         excludeAttrKeyIds.add(activeAlarms);
         excludeAttrKeyIds.add(allMetrics);
         
         final Map<Integer, UUID> resourceIdToPolicyIdMap = AnalyticsEngine
               .getEffectivePolicyByIntIds(resourceIds);
         result = AnalyticsMain.analytics.getInitParam().controllerClient
               .getDTEnabledMetricIdsByResources(resourceIdToPolicyIdMap);

         // A failed controller result is only logged, and processing goes on with its value. Any
         // exception thrown from here on replaces the whole result with an error result in the
         // catch block.
         if (result.anyFailure()) {
            logger.error(result
                  .formatErrorMessage("getDTEnabledMetricIdsByResources failed: "));
         }
         Map<Integer, Map<Long, DTMetricInfo>> dtEnabledMetricIdsByResource = result.getValue();
         if (isHealthMetricsDisabled) {
            for (Map.Entry<Integer, Map<Long, DTMetricInfo>> entry : dtEnabledMetricIdsByResource
                  .entrySet()) {
               Map<Long, DTMetricInfo> map = entry.getValue();
               Iterator<Map.Entry<Long, DTMetricInfo>> iterator = map.entrySet().iterator();
               while (iterator.hasNext()) {
                  Map.Entry<Long, DTMetricInfo> value = iterator.next();
                  Long metricId = value.getKey();
                  // Each metric id carries an attribute key id, and the filter compares only that
                  // part against the system attribute ids.
                  int attrId = CommonUtils.getAttributeKeyId(metricId);

                  // Only system attributes are dropped, and the total alarms, active alarms and
                  // all metrics attributes are kept even though they are system attributes. Every
                  // non-system attribute stays.
                  if (sysKeys.contains(attrId) && !excludeAttrKeyIds.contains(attrId)) {
                     // Removing through the iterator avoids a ConcurrentModificationException. It
                     // edits the map inside the controller's result in place, so the filtered map
                     // is what the caller gets back.
                     iterator.remove();
                  }
               }
            }
         }

         // The controller call's tracer is nested under this method's tracer, and the combined
         // tracer is then put on the result.
         tracer.add(result.getTracer());
         result.setTracer(tracer);
      } catch (Exception e) {
         // On an exception the result carries only the message and this method's tracer, not the
         // controller's tracer.
         result = new GenericResult<Map<Integer, Map<Long, DTMetricInfo>>>(e.getMessage(), tracer);
      }
      tracer.end();
      return result;
   }

   /**
    * Returns the attribute key ids of the total alarms, active alarms and all metrics
    * system attributes.
    */
   @Override
   public SystemAlarmMetricIdsResult getSystemAlarmMetricIds() {
      PlatformTracer tracer = newTracer("getSystemAlarmMetricIds");
      SystemAlarmMetricIdsResult result = null;
      try {
         Integer totalAlarmMetricId = AnalyticsEngine.getAttributeKeyIdByName(
                  CommonConstants.SystemAttributeEnum.TOTAL_ALARMS.getKey());
         Integer activeAlarms = AnalyticsEngine.getAttributeKeyIdByName(
                  CommonConstants.SystemAttributeEnum.ACTIVE_ALARMS.getKey());
         Integer allMetrics = AnalyticsEngine.getAttributeKeyIdByName(
                  CommonConstants.SystemAttributeEnum.ALL_METRICS.getKey());
         result = new SystemAlarmMetricIdsResult(totalAlarmMetricId, activeAlarms, allMetrics);
         result.setTracer(tracer);
      } catch (Exception e) {
         // Errors from the attribute lookups are reported with code 0, and the exception is kept
         // as the cause.
         result = new SystemAlarmMetricIdsResult(new PlatformError(
               ExceptionUtils.getMessage(e), 0, e), tracer);
      }
      tracer.end();
      return result;
   }

   /**
    * Get adapter instance info
    * 
    * @param adapterInstanceUuids ResourceId to resourceUuid mapping for adapter instance
    * @return result with the adapter instance info
    * @precondition adapterInstanceUuids.size() == 1
    */
   @Override
   public AdapterInstanceInfoResult getAdapterInstanceInfo(
            Map<Integer, UUID> adapterInstanceUuids) {
      
      final String funcName = "getAdapterInstanceInfo";
      PlatformTracer tracer = newTracer("getAdapterInstanceInfo");
      AdapterInstanceInfoResult result = null;
      try {
         // The single-entry precondition is enforced here. Breaking it gives an error result
         // rather than an exception.
         if (adapterInstanceUuids.size() != 1) {
            return new AdapterInstanceInfoResult(
                  "getAdapterInstanceInfo should be called only for one adapter instance resource.", tracer);
         }
         /* which resource does it belong to? */
         Map.Entry<Integer, UUID> aiUuidsEntry = adapterInstanceUuids.entrySet().iterator().next();
         Integer aiResId = aiUuidsEntry.getKey();
         ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(aiResId);
         AdapterInstanceInfoResult.AdapterInstanceInfo aiInfo = new AdapterInstanceInfoResult.AdapterInstanceInfo();
         result = new AdapterInstanceInfoResult(aiInfo);
         // An unknown resource id is not an error. The caller gets a succeeded result with an
         // AdapterInstanceInfo whose fields all keep their defaults.
         if (resourceCache != null) {
            if (resourceCache.getResourceKindType() != CommonConstants.ResourceKindType.ADAPTER_INSTANCE) {
               return new AdapterInstanceInfoResult(
                       "getAdapterInstanceInfo should be called for adapter instance resources only while resource by uuid = "
                               + aiUuidsEntry.getValue() + " has type "
                               + resourceCache.getResourceKindType(), tracer);
            }
            // elapsed time for last adapter collection
            final MetricKey metricKeyElapsedCollectTime = new MetricKey(
                  new String[] {"Instance Attributes",
                     CommonConstants.AdapterAttributeEnum.ELAPSED_COLLECT_TIME.getKey()});
            // number of resources collected during last adapter collection
            final MetricKey metricKeyCollectedResource = new MetricKey(
                  new String[] {"Instance Attributes",
                     CommonConstants.AdapterAttributeEnum.COLLECTED_RESOURCES.getKey()});
            // number of metrics collected during last adapter collection
            final MetricKey metricKeyCollectedMetrics = new MetricKey(
                  new String[] {"Instance Attributes",
                     CommonConstants.AdapterAttributeEnum.COLLECTED_METRICS.getKey()});
            AttributeCache attributeCache = resourceCache
                  .getExistingAttributeCache(metricKeyElapsedCollectTime);
            if (attributeCache != null) {
               Threshold threshold = null;
               DTObject dtObject = attributeCache.retrieveDTObject(DTType.dt);
               // A last timestamp of 0 is taken to mean no sample yet, so no threshold is looked
               // up. MetricInfo is still built, with a null threshold.
               if ((dtObject != null) && (attributeCache.getLastTimestamp() != 0)) {
                  threshold = dtObject.getThreshold(attributeCache.getLastTimestamp());
               }
               // This metric is read with getFreshValue(null), while the two count metrics below
               // use getLastValue. Its timestamp also becomes lastCollectionTime, which the other
               // metrics never set.
               aiInfo.metricElapsedCollectTime = new AdapterInstanceInfoResult.AdapterInstanceInfo.MetricInfo(metricKeyElapsedCollectTime,
                     attributeCache.getLastTimestamp(), attributeCache.getFreshValue(null), threshold);
               aiInfo.lastCollectionTime = attributeCache.getLastTimestamp();
            }
            attributeCache = resourceCache.getExistingAttributeCache(metricKeyCollectedResource);
            if (attributeCache != null) {
               Threshold threshold = null;
               DTObject dtObject = attributeCache.retrieveDTObject(DTType.dt);
               if ((dtObject != null) && (attributeCache.getLastTimestamp() != 0)) {
                  threshold = dtObject.getThreshold(attributeCache.getLastTimestamp());
               }
               aiInfo.metricNumberOfResourcesCollected = new AdapterInstanceInfoResult.AdapterInstanceInfo.MetricInfo(
                     metricKeyCollectedResource, attributeCache.getLastTimestamp(),
                     attributeCache.getLastValue(), threshold);
            }
            attributeCache = resourceCache.getExistingAttributeCache(metricKeyCollectedMetrics);
            if (attributeCache != null) {
               Threshold threshold = null;
               DTObject dtObject = attributeCache.retrieveDTObject(DTType.dt);
               if ((dtObject != null) && (attributeCache.getLastTimestamp() != 0)) {
                  threshold = dtObject.getThreshold(attributeCache.getLastTimestamp());
               }
               aiInfo.metricNumberOfMetricsCollected = new AdapterInstanceInfoResult.AdapterInstanceInfo.MetricInfo(metricKeyCollectedMetrics,
                     attributeCache.getLastTimestamp(), attributeCache.getLastValue(), threshold);
            }
            aiInfo.monitoringInterval = resourceCache.getMonitoringInterval();
            // The status is looked up with the adapter instance's own id in both positions.
            ResourceStatus resourceStatus =
                    resourceCache.getResourceStatusList(null).getStatus(aiResId, aiResId);
            if (resourceStatus != null) {
               aiInfo.adapterMessage = resourceStatus.getMessage();
               aiInfo.adapterLocalizedMessage = resourceStatus.getLocalizedMessage();
            }
            
            ControllerClient controllerClient = AnalyticsMain.analytics
                  .getInitParam().controllerClient;
            CollectorStateResult collectorStateResult = 
                  controllerClient.getCollectorStateForAdapterInstance(
                        adapterInstanceUuids.get(aiResId));
            // If the controller has no collector state, the call does not fail. The metric data
            // gathered so far is returned, the controller's errors are added, and the result is
            // marked as partly succeeded.
            if (collectorStateResult.isSucceeded()) {
               CollectorStateInfo collectorStateInfo = collectorStateResult.getCollectorStateInfo();
               // This check runs only when assertions are enabled. Otherwise a null info throws
               // NullPointerException on the next line, and the catch block turns that into a
               // failed result.
               assert(collectorStateInfo != null);
               aiInfo.lastHeartbeatTime  = collectorStateInfo.lastHeartbeat;
               aiInfo.heartbeatSleepTime = collectorStateInfo.heartbeatSleepTime;
               aiInfo.collectorName      = collectorStateInfo.collectorName;
            } else {
               result.addErrorMessages(collectorStateResult.getErrorMessages());
               result.setSucceededPartially(true);
            }
         }
         result.setTracer(tracer);
      } catch (Exception e) {
         String errMsg = "getAdapterInstanceInfo failed: " + e.getMessage();
         logger.error(errMsg, e);
         result = new AdapterInstanceInfoResult(errMsg,
               LocalizedMsg._tr("Failed to get AdapterInstanceInfo"), tracer);
      } finally {
         // The finally block ends the tracer on every path, including the two early returns above.
         tracer.end();
      }
      return result;
   }
   
   /**
    * Returns last collection time for the adapter instance.
    * 
    * @param adapterInstanceUuids adapter instance resource id to resourceUuid map
    * @return result containing a map
    *         adapterInstanceResourceUuid -> last collection time
    */
   @Override
   public MapResult<UUID, Long> getAdapterLastCollectionTime(
         Map<Integer, UUID> adapterInstanceUuids) {
      PlatformTracer tracer = newTracer("getAdapterLastCollectionTime");
      MapResult<UUID, Long> result;
      try {
         Map<UUID, Long> lastCollectionTimeMap = new HashMap<UUID, Long>();
         for (Map.Entry<Integer, UUID> entry : adapterInstanceUuids.entrySet()) {
            Integer aiResId = entry.getKey();
            ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(aiResId);
            // Entries with no cache, or of the wrong resource kind, are only logged and are left
            // out of the map. The result still succeeds, so the caller sees a missing key rather
            // than an error.
            if (resourceCache == null) {
               logger.error("Resource cache null for adapter instance resource id=" + aiResId);
               continue;
            }
            if (resourceCache.getResourceKindType() != CommonConstants.ResourceKindType.ADAPTER_INSTANCE) {
               logger.error("getAdapterInstanceInfo should be called for adapter instance " +
                     "resources only while resource by uuid = " + entry.getValue() +
                     " has type " + resourceCache.getResourceKindType());
               continue;
            }
            final MetricKey metricKeyElapsedCollectTime = new MetricKey(
                  new String[] {"Instance Attributes",
                     CommonConstants.AdapterAttributeEnum.ELAPSED_COLLECT_TIME.getKey()});
            AttributeCache attributeCache = resourceCache
                  .getExistingAttributeCache(metricKeyElapsedCollectTime);
            if (attributeCache != null) {
               // The timestamp of the elapsed collect time metric stands for the last collection
               // time. It can be 0 if that metric has no sample.
               lastCollectionTimeMap.put(entry.getValue(), attributeCache.getLastTimestamp());
            }
         }
         result =  new MapResult<UUID, Long>(lastCollectionTimeMap);
      }catch(Exception e) {
         logger.error("Error in getting adapter last collection time: " + e.getMessage(), e);
         result = new MapResult<UUID, Long>(e.getMessage(), tracer);
      }
      // The tracer is ended and attached on both the success path and the error path.
      result.setTracer(tracer.end());
      return result;
   }

   /**
    * Fetch the weather map data
    * 
    * @param resources Map of resource ids to corresponding resource uuids
    * @param startTime start time
    * @param endTime end time
    * 
    * @return result
    */
   @Override
   public WeatherMapDataResult getWeatherMapData(Map<Integer, UUID> resources, long startTime,
         long endTime) {

      PlatformTracer tracer = newTracer("getWeatherMapData");
      WeatherMapDataResult result = new WeatherMapDataResult();
      
      try {
         // A null resources map gives an empty result that succeeds.
         if (resources != null) {
            Map<Integer, DataPointList> weatherMapData = AnalyticsEngine.getWeatherMapCache()
                  .getWeatherMapData(resources.keySet(), startTime, endTime);

            for (Map.Entry<Integer, UUID> entry : resources.entrySet()) {
               // A resource missing from the cache gets a null list passed to addDataPoints.
               result.addDataPoints(entry.getValue(), weatherMapData.get(entry.getKey()));
            }
         }
         result.setTracer(tracer);
      } catch (Exception e) {
         result = new WeatherMapDataResult(e.getMessage(), tracer);
      }
      tracer.end();
      return result;
   }

   /**
    * Gets the distribution density histogram of a metric of a resource in the given time range.
    */
   @Override
   public MetricHistogramResult getMetricDistributionDensityHistogram(
         ResourceKeyUuid resourceKeyUuid, MetricKey metricKey, long startTime,
         long endTime, boolean distribution) {

      PlatformTracer tracer = newTracer("getMetricDistributionDensityHistogram");
      MetricHistogramResult result = null;
      
      try {
         IMetricKeyDataService metricKeyDataService =
               ControllerMain.controller.getDataServiceContainer().getMetricKeyDataService();
         
         Integer attrKeyId = metricKeyDataService.getMetricIdByKey(metricKey);
         // This check runs only when assertions are enabled. Otherwise a null attribute key id
         // goes on to convertToMetricId, and any exception from that is reported by the catch
         // block.
         assert(attrKeyId != null);
         Integer resId = ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resourceKeyUuid);
         
         if (resId != null) {
            // The resource's internal id and the attribute key id are combined into one metric id.
            // This is the kind of id that getAttributeKeyId reads the attribute key id back from.
            long metricId = CommonUtils.convertToMetricId(resId, attrKeyId);
            
            MetricDataRetriever metricDataRetriever
                  = AnalyticsMain.analytics.getMetricDataRetriever();
            result = metricDataRetriever.getMetricDistributionDensityHistogram(
                        metricId, 
                        startTime, endTime, 
                        distribution);
               
            result.setTracer(tracer);
         } else {
            result = new MetricHistogramResult("Failed to get resource's internal id", tracer);
         }
      } catch (Exception e) {
         result = new MetricHistogramResult(e.getMessage(), tracer);
      }

      tracer.end();
      return result;
   }

   
   /**
    * Get metric data, DT and predictive DT for provided metric and input options.
    * 
    * @param dtType specifies which DTs to retrieve
    */
   @Override
   public MetricDataAndDTResult getMetricDataAndDT(ResourceKeyUuid resourceKeyUuid, MetricKey metricKey,
         long startTime, long endTime, boolean dtEnabled, Long dtInterval,
         boolean smooth, double smoothPrecision, boolean historicalMode, DTType dtType) {

      PlatformTracer tracer = newTracer("getMetricDataAndDT");
      MetricDataAndDTResult result = null;
      
      try {
         IMetricKeyDataService metricKeyDataService =
               ControllerMain.controller.getDataServiceContainer().getMetricKeyDataService();
         
         // An unknown metric key is reported as a localized "No such metric" error instead of
         // throwing.
         Integer attrKeyId = metricKeyDataService.getMetricIdByKey(metricKey);
         
         if (attrKeyId != null) {
            Integer resId = ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resourceKeyUuid);
            if (resId != null) {
               MetricDataRetriever metricDataRetriever = AnalyticsMain.analytics.getMetricDataRetriever();

               DTWrapper dtWrapper = AnalyticsMain.analytics.getDTWrapper();
               DTProperties dtProperties = AnalyticsMain.analytics.getAnalyticsConfiguration().getDTProperties();

               // The tracer is passed in so that the retriever's work is recorded under this call.
               // The pair's first list holds the metric data and its second the predictive DT.
               Pair<DataPointList, DataPointList> dpl = metricDataRetriever.getMetricDataAndDT(
                     CommonUtils.convertToMetricId(resId, attrKeyId), startTime,
                     endTime, dtEnabled, dtWrapper, dtProperties, 
                     dtInterval, smooth, smoothPrecision, historicalMode,
                     dtType, tracer);

               result = new MetricDataAndDTResult(dpl.getfirst(), dpl.getsecond());
               result.setTracer(tracer);
            } else {
               result = new MetricDataAndDTResult("Failed to get resource's internal id", tracer);
            }
         } else {
            result = new MetricDataAndDTResult(
                  LocalizedMsg._tr("No such metric %1", metricKey), tracer);
         }
      } catch (Exception e) {
         result = new MetricDataAndDTResult(e.getMessage(), tracer);
      }

      tracer.end();
      return result;
   }

   /**
    * Gets metric data, DT and predictive DT for provided resources, metrics and input options.
    * 
    * @param resources map of resourceIds to resourceKeyUuids
    * @param param parameters shared by all resource/metric combinations
    */
   @SuppressWarnings("unchecked")
   @Override
   public MetricDataAndDTBulkResult getMetricDataAndDTBulk(
         Map<Integer, ResourceKeyUuid> resources, MetricDataAndDTBulkParam param) {

      PlatformTracer tracer = newTracer("getMetricDataAndDTBulk");
      // The result is created before the loop so that errors for single resources or metrics build
      // up in it while the other entries are still filled in.
      MetricDataAndDTBulkResult result = new MetricDataAndDTBulkResult();
      
      try {
         IMetricKeyDataService metricKeyDataService =
               ControllerMain.controller.getDataServiceContainer().getMetricKeyDataService();
         
         MetricDataRetriever metricDataRetriever = AnalyticsMain.analytics.getMetricDataRetriever();

         DTWrapper dtWrapper = AnalyticsMain.analytics.getDTWrapper();
         DTProperties dtProperties = AnalyticsMain.analytics.getAnalyticsConfiguration().getDTProperties();
         
         // The data service, retriever, DT wrapper and DT properties are looked up once and shared
         // by every resource and metric in the loop.
         for (Map.Entry<Integer, ResourceKeyUuid> entry : resources.entrySet()) {
            Integer resId = entry.getKey();
            ResourceKeyUuid resourceKeyUuid = entry.getValue();
            if (resId != null) {
               // TreeMap with no comparator needs MetricKey to be comparable. The per-resource
               // maps come out sorted by metric key.
               Map<MetricKey, DataPointList> dataPoints = new TreeMap<MetricKey, DataPointList>();
               Map<MetricKey, DataPointList> predictiveDTs = new TreeMap<MetricKey, DataPointList>();
               for (MetricKey metricKey : param.metricKeys) {
                  Integer attrKeyId = metricKeyDataService.getMetricIdByKey(metricKey);
                  if (attrKeyId != null) {
                     Pair<DataPointList, DataPointList> dpl = metricDataRetriever.getMetricDataAndDT(
                           CommonUtils.convertToMetricId(resId, attrKeyId), param.startTime,
                           param.endTime, param.dtEnabled, dtWrapper, dtProperties, param.dtInterval,
                           param.smooth, param.smoothPrecision, param.historicalMode,
                           param.dtType, tracer);
                     dataPoints.put(metricKey, dpl.getfirst());
                     predictiveDTs.put(metricKey, dpl.getsecond());
                  } else {
                     String msg = "Failed to get attributeKeyId for " + metricKey;
                     result.addError(new PlatformError(msg));
                     logger.error(msg);
                  }
               }
               // The output is keyed by resourceUuid. The integer key is used only to build metric
               // ids.
               result.addDataPoints(resourceKeyUuid.resourceUuid, dataPoints);
               result.addPredictiveDTs(resourceKeyUuid.resourceUuid, predictiveDTs);
               // The tracer is attached only here. If resources is empty, or every key is null,
               // the returned result has no tracer set.
               result.setTracer(tracer);
            } else {
               // A null internal id is reported using the resource key, because no internal id
               // exists to name it.
               String msg = "Failed to get resource's internal id for " + resourceKeyUuid.resourceKey;
               result.addError(new PlatformError(msg));
               logger.error(msg);
            }
         }
      } catch (Exception e) {
         // An exception drops everything gathered so far, including errors already recorded, and
         // returns only this message.
         result = new MetricDataAndDTBulkResult(e.getMessage(), tracer);
         logger.error(e.getMessage(), e);
      }

      tracer.end();
      return result;
   }

}
