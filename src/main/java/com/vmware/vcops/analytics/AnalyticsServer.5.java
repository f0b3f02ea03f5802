package com.vmware.vcops.analytics;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.communication.MetricShortInfo;
import com.galvarex.alive.common.dataobject.Threshold;
import com.galvarex.alive.common.dataobject.TimeRange;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.dt.DTSubtype;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.AnalyticsGemfireStatistics;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.AnalyticsStatistics;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.CommonDataCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.datareceiver.MetricDataRetriever;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.vcops.analytics.distributedtask.DistributedTaskCleanupMetricKeys;
import com.vmware.vcops.analytics.policy.PolicyAttributePackageService;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.controller.retriever.ResourceKindAttributeRetriever;
import com.vmware.vcops.federation.ILDUEntity;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.api.model.common.result.AnalyticsInstances;
import com.vmware.vcops.platform.api.model.common.result.DTThresholds;
import com.vmware.vcops.platform.api.model.common.result.HealthResult;
import com.vmware.vcops.platform.api.model.common.result.InternalMetricData;
import com.vmware.vcops.platform.api.model.common.result.MetricDetailsResult;
import com.vmware.vcops.platform.api.model.common.result.OverLimitResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricKeyInfos;
import com.vmware.vcops.platform.api.model.common.result.ResourceTimeRangeResult;
import com.vmware.vcops.platform.api.model.common.result.ResourcesBreachTimeResult;
import com.vmware.vcops.platform.api.model.common.result.WorkloadBreachTimeResult;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.analytics.AnalyticsInterface;
import com.vmware.vcops.platform.common.policy.PolicyAttributePackage;
import com.vmware.vcops.platform.distributedtask.DistributedTask;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.log4j.Logger;

/**
 * Answers analytics queries from the resource caches and DT objects held in this process. Most
 * public methods start a tracer and report failures as an error message inside the returned result
 * object instead of throwing.
 */
public class AnalyticsServer implements ILDUEntity, AnalyticsInterface {

    private static final Logger logger = Logger.getLogger(AnalyticsServer.class);

    private AnalyticsGemfireStatistics gemfireStats;

	/**
	 * Reports alarm, KPI and multimodal flags per requested metric. A null or empty map gives an
	 * empty result that carries the tracer. Any exception replaces the whole result with an error
	 * result, dropping the details gathered so far.
	 */
	public MetricDetailsResult getMetricDetails(Map<Integer, Set<MetricKey>> resIdsMetricKeys) {
		PlatformTracer tracer = newTracer("getMetricDetails");
		MetricDetailsResult result = new MetricDetailsResult();

    	try {
    		if(resIdsMetricKeys != null && !resIdsMetricKeys.isEmpty()) {

    			Map<Integer , ResourceCache> resIdToResCache = AnalyticsEngine.getLocalPrimaryResourceCachesWithIds();

    			// Attribute infos are fetched once, in a batch, for every locally held resource
    			// kind and every requested attribute key. The loop below then only does lookups in
    			// this batch.
    			ResourceKindAttrInfos resKndAttrInfos = getResourceKindAttrInfos(resIdToResCache.values(),
    					resIdsMetricKeys.values());


				for(Map.Entry<Integer, Set<MetricKey>> oneResIdsMetricKeys : resIdsMetricKeys.entrySet()) {
					Integer resourceId = oneResIdsMetricKeys.getKey();

					ResourceCache resourceCache = resIdToResCache.get(resourceId);

					// A resource id without a local primary cache is skipped without any error
					// message, so the result can simply leave it out.
					if(resourceCache == null) {
						continue;// not found
					}

					UUID resourceUuid = resourceCache.getResourceUuid();

					PolicyAttributePackageService policyAttributePackageService =
							AnalyticsEngine.getPolicyAttributePackageService();

					UUID policyId = policyAttributePackageService.getResourcePolicyId(resourceUuid);

					// A resource without a policy or attribute package still lets the other
					// resources be reported. The result is only marked as partly successful.
					if(policyId == null) {
						result.merge(new MetricDetailsResult("Policy attribute package id is null for resource id = " + resourceId, tracer));
						result.setSucceededPartially(true);
						continue;
					}

					ResourceKindKey resKndKey = resourceCache.getResourceKindKey();

					PolicyAttributePackage attributePackage =
							policyAttributePackageService.getPolicyAttributePackage(policyId, resKndKey);

					if(attributePackage == null) {
						result.merge(new MetricDetailsResult("PolicyAttributePackage is null for policy id = " + policyId +
								" and resource kind key = " + resKndKey, tracer));

						result.setSucceededPartially(true);

						continue;
					}

					Set<MetricKey> metricKeys = oneResIdsMetricKeys.getValue();

					for(MetricKey metricKey : metricKeys) {

						CommonDataCache dataCache;

						// Properties and attributes sit in separate caches. Looking in the wrong
						// one gives null, and the metric is skipped below.
						if(metricKey.isProperty()) {
							dataCache = resourceCache.getPropertyCache(metricKey);
						} else {
							dataCache = resourceCache.getAttributeCache(metricKey);
						}

						if(dataCache == null)
							continue;

						// The KPI flag is looked up by the attribute of the requested key. The
						// other fields use the metric key held by the cache.
						boolean isKpi = attributePackage.isKpi(metricKey.getAttribute());

						AttributeKey attrKey = new AttributeKey(dataCache.getMetricKey());

						ResourceKindAttrInfos.ResourceKindAttrInfo resKndAttrInfo = resKndAttrInfos.getRKAttributeInfo(resourceCache.getResourceKindKey());

						DTSubtype dtPluginSubtype = null;

						if(resKndAttrInfo != null) {

							ResourceKindAttrInfos.ResourceKindAttribute resKndAttr = resKndAttrInfo.getResourceKindAttribute(attrKey);

							dtPluginSubtype = resKndAttr == null ? null : resKndAttr.dtSubtype;
						}

						// Only the multinomial and sparse subtypes count as multimodal. A missing
						// kind info or attribute entry gives false.
						boolean isMultimodal = dtPluginSubtype != null &&
								(dtPluginSubtype == DTSubtype.multinomial ||
								dtPluginSubtype == DTSubtype.sparse);

						MetricShortInfo metricShortInfo = new MetricShortInfo(resourceUuid,
								dataCache.getMetricKey(),
								dataCache.hasActiveAlarms(),
								isKpi,
								isMultimodal);

						result.addMetricDetails(resourceUuid, dataCache.getMetricKey(), metricShortInfo);


					}
				}
    		}

    		result.setTracer(tracer);

   	   } catch(Exception e) {
   		   result = new MetricDetailsResult(e.getMessage(), tracer);
   	   }

       tracer.end();

       return result;
	}

	/**
	 * Builds the union of attribute keys over all requests, and of adapter and resource kinds over
	 * the given caches. The retriever therefore sees every combination and may return more than
	 * one resource needs. Callers look results up by resource kind key and then by attribute key.
	 */
	private ResourceKindAttrInfos getResourceKindAttrInfos(Collection<ResourceCache> resCaches, Collection<Set<MetricKey>> metricKeysCollection) {

		Set<AttributeKey> attrKeys = new HashSet<AttributeKey>();

		for(Set<MetricKey> metricKeys : metricKeysCollection) {
			for(MetricKey metricKey : metricKeys) {
				attrKeys.add(new AttributeKey(metricKey));
			}
		}

		Set<String> adapterKinds = new HashSet<String>();
		Set<String> resourceKinds = new HashSet<String>();

		for(ResourceCache resCache : resCaches) {
			adapterKinds.add(resCache.getAdapterKind());
			resourceKinds.add(resCache.getResourceKind());
		}

		ResourceKindAttributeRetriever resKndAttrRetriever = new ResourceKindAttributeRetriever(adapterKinds,
				resourceKinds, attrKeys, null, false);

		// indicate not to retrieve localized names and units for the attributes
		resKndAttrRetriever.retrieveLocalizedNames = false;
		resKndAttrRetriever.retrieveUnits = false;

		return resKndAttrRetriever.retrieve();
	}

	public ResourcesBreachTimeResult getResourcesBreachTime(Map<Integer, ResourceKeyUuid> resources) {
		PlatformTracer tracer = newTracer("getResourcesBreachTime");
       	ResourcesBreachTimeResult result = new ResourcesBreachTimeResult();

       	try {
    		result.setTracer(tracer);

   	   } catch(Exception e) {
   		   result = new ResourcesBreachTimeResult(e.getMessage(), tracer);
   	   }

       tracer.end();
       return result;
	}

	public WorkloadBreachTimeResult getWorkloadBreachTime(ResourceKeyUuid resourceKeyUuid) {
        PlatformTracer tracer = newTracer("getWorkloadBreachTime");
       	WorkloadBreachTimeResult result = new WorkloadBreachTimeResult();

       	try {
    		result.setTracer(tracer);

   	   } catch(Exception e) {
   		   result = new WorkloadBreachTimeResult(e.getMessage(), tracer);
   	   }

       tracer.end();

       return result;
	}

	/**
	 * Method to get the current Workload from memory.
	 */
	public HealthResult getCurrentWorkloadsFromMemory(Map<Integer, UUID> resources) {
	    PlatformTracer tracer = newTracer("getCurrentWorkloadsFromMemory");
	    HealthResult result = new HealthResult();

	    try {
	        // A null resource id adds an error message and processing goes on with the other
	        // entries. A resource with no local cache is left out with no message.
	        if (resources != null && !resources.isEmpty()) {
	            for (Map.Entry<Integer, UUID> entry : resources.entrySet()) {
	                Integer resId = entry.getKey();
	                if (resId != null) {
	                    UUID resourceUuid = entry.getValue();
	                    // get the Workload from memory.
	                    ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resId);
	                    if (resourceCache != null) {
	                        Double value = resourceCache.getMetricValue(VMConstants.BadgeMetricEnum.WORKLOAD.getMetricKey(), true);
	                        result.addHealth(resourceUuid, value);
	                    }
	                } else {
	                    result.addErrorMessage(LocalizedMsg._tr("Invalid argument: resource id cannot be null"));
	                }
	            }
	        }
	        result.setTracer(tracer);
	    } catch (Exception e) {
	        result = new HealthResult(e.getMessage(), tracer);
	    }

	    tracer.end();
	    return result;
	}

	/**
	 * Only the entry keyed by this node's home LDU id is read; entries for other LDUs are ignored.
	 * A null map gives an empty result. This method has no catch block, so exceptions raised here
	 * leave the method.
	 */
	public ResourceTimeRangeResult getAvailableTimerange(Map<LDUID, Collection<ResourceMetricKeyInfos.ResourceMetricKeyInfo>> lduidToMetricMap) {
		PlatformTracer tracer = newTracer("getAvailableTimerange");
		ResourceTimeRangeResult result = new ResourceTimeRangeResult();

		if(lduidToMetricMap != null) {
			   MetricDataRetriever metricDataRetriever = AnalyticsMain.analytics.getMetricDataRetriever();

			   Collection<ResourceMetricKeyInfos.ResourceMetricKeyInfo> resourceMetricKeyInfos = lduidToMetricMap.get(getHomeLDUId());

			   if(resourceMetricKeyInfos != null) {
				   for(ResourceMetricKeyInfos.ResourceMetricKeyInfo info : resourceMetricKeyInfos) {
					   // A resource entry with no metric infos or no resource key is skipped as a
					   // whole and marks the result as partly successful.
					   if(info.metricKeyInfos == null || info.metricKeyInfos.isEmpty() || info.resourceKeyUuid == null) {
						   result.setSucceededPartially(true);
						   LocalizedMsg lmsg = LocalizedMsg._tr("Parameter ResourceKeyUuid or MetricKeyInfo is empty or null");
						   result.addErrorMessage(lmsg);
						   logger.warn(lmsg);
						   continue;
					   }
					   for(ResourceMetricKeyInfos.MetricKeyInfo metricKeyInfo : info.metricKeyInfos) {
						   MetricKey metricKey = metricKeyInfo.metricKey;
						   Set<Integer> metricIds= null;
						   if(metricKey!=null) {
							   // The set holds a single key, so at most one id comes back and the
							   // first is used.
							   metricIds = getMetricIDsFromMetricKeys(Collections.singleton(metricKey));
						   }

						   if(metricIds == null || metricIds.isEmpty()) {
								LocalizedMsg lmsg = LocalizedMsg._tr("Can not retrieve metric ID from MetricKey: %1",new Object[]{metricKey});
								result.addErrorMessage(lmsg);
								logger.warn(lmsg);
								continue;
						   }

						   Integer metricID = metricIds.iterator().next();

						   // Resources missing from the local document id cache are reported as
						   // errors and count as partial success.
						   XDBDocumentID resourceDocId = ResourceKeyIdCacheUtil.getXDBDocIdFromLocalCache(info.resourceKeyUuid);

						   if(resourceDocId != null) {
							   Integer resourceId = resourceDocId.getInternalId();

							   // The time-range lookup takes a single 64-bit id combined from the
							   // resource internal id and the metric id.
							   long metricId64 = CommonUtils.convertToMetricId(resourceId, metricID);

							   TimeRange timeRange = metricDataRetriever.getAvailableTimeRange(metricId64);

							   String resourceUuidStr = resourceDocId.getUUID();

							   // UUID.fromString throws IllegalArgumentException if the stored
							   // string is not a valid UUID.
							   UUID resourceUuid = UUID.fromString(resourceUuidStr);

							   result.addTimeRange(resourceUuid, metricKey, timeRange);
						   } else {
							   result.setSucceededPartially(true);
							   LocalizedMsg lmsg = LocalizedMsg._tr("Resource document id is null");
							   result.addErrorMessage(lmsg);
							   logger.warn(lmsg);
						   }
					   }
				   }
			   }
		}
       result.setTracer(tracer.end());
       return result;
	}

	public OverLimitResult isOverLimit() {
		PlatformTracer tracer = newTracer("isOverLimit");
		OverLimitResult result = new OverLimitResult();
		boolean resourceLimitReached = AnalyticsEngine.isResourceLimitReached();
		LDUID lduid = getHomeLDUId();
		result.addOverLimit(lduid, resourceLimitReached);
		result.setTracer(tracer.end());

		return result;
	}

	/**
	 * Returns null only for null input. Otherwise it returns the ids of the keys the service could
	 * map, which can be an empty set. Duplicate ids collapse into one.
	 */
	private static Set<Integer> getMetricIDsFromMetricKeys(Set<MetricKey> metricKeys) {
		Set<Integer> metricIds = null;

		if(metricKeys != null) {
			DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();

			IMetricKeyDataService metricKeyDataService = dataServiceContainer.getMetricKeyDataService();

			Map<MetricKey, Integer> metricStringToIdMap = metricKeyDataService.getMetricKeyToIdMap(metricKeys);

			metricIds = new HashSet<Integer>(metricStringToIdMap.values());
		}

		return metricIds;
	}

	@Override
	public InternalMetricData collectInternalMetricData() {

		PlatformTracer tracer = newTracer("collectInternalMetricData");

		InternalMetricData result = new InternalMetricData();

		AnalyticsStatistics analyticsStatistics = new AnalyticsStatistics();

		SliceMetricData sliceMetricData = analyticsStatistics.collectValues();

		// Gemfire statistics are initialised on the first collection. If the field is null,
		// gemfire metrics are not collected at all.
		if(gemfireStats != null) {
			if(!gemfireStats.isInitialized()) {
				gemfireStats.init(AnalyticsMain.analytics.getInitParam().gemfireCache);
			}

			gemfireStats.collectGemfireMetrics(sliceMetricData);

		}

		// A failure while reading the metric key count is only logged, so the regular slice data
		// below is still returned.
		try{
			DistributedTaskExecutor taskExecutor = AnalyticsMain.analytics.getTaskExecutor();
	        DistributedTask abstractTask = taskExecutor.getTask(DistributedTaskCleanupMetricKeys.class.getSimpleName());
	        if (abstractTask != null) {
	        	// The task is looked up by the simple class name. If something else is registered
	        	// under it, the ClassCastException is caught below and only logged.
	        	DistributedTaskCleanupMetricKeys task = (DistributedTaskCleanupMetricKeys) abstractTask;
	        	long lastUpdateTime = task.getLastUpdateTime();
	        	// A non-positive last update time emits no point for the metric key count.
	        	if ( lastUpdateTime > 0 ) {
	        		double totalNumberOfMetrics = task.getTotalNumberOfMetrics();
	        		SliceMetricData smd = new SliceMetricData(
	        				CommonConstants.ALIVE_ADAPTER_CLUSTER_RESOURCE_NAME,
	        				"vC-Ops-Cluster", "vCenter Operations Adapter");

	        		smd.add(new MetricKey(new String[]{"numberOfMetricKeysInDB"}),
	        				new SliceMetricData.MetricPoints(new long[]{lastUpdateTime}, new double[] {totalNumberOfMetrics}));
	        		result.addSliceMetricData(smd);
	        	}
	        }
		}
		catch(Exception e){
			logger.error("Failed to collect NumberOfMetricKeysInDB metric");
		}

		result.addSliceMetricData(sliceMetricData);

		result.setTracer(tracer.end());

		return result;
	}

	public AnalyticsInstances getAnalyticsInstances() {
		PlatformTracer tracer = newTracer("getAnalyticsInstances");

		AnalyticsInstances result = null;

		String processInstanceId = PlatformEnvironment.getProcessInstanceId();
		// The assert runs only when assertions are enabled for the JVM.
		assert ((processInstanceId != null) && (!processInstanceId.isEmpty()));

		Integer analyticsResourceId = AnalyticsMain.analytics.getAnalyticsResourceId();
		result = new AnalyticsInstances(new AnalyticsInstances.AnalyticsInstance(processInstanceId, analyticsResourceId));
		result.setTracer(tracer);

		tracer.end();

		return result;
	}

	/**
	 * Wraps getDtThresholds so that any exception turns into an error result.
	 */
	public DTThresholds getDTThresholds(Map<UUID, Map<MetricKey, Long>> metricInfoMap) {

		PlatformTracer tracer = newTracer("getDTThresholds");
		DTThresholds result = null;
		try {
			result = getDtThresholds(metricInfoMap);
		}
		catch (Exception e) {
			String errorMessage = "Can not retrieve DT thresholds";
			result = new DTThresholds("Can not retrieve DT thresholds", tracer);
			logger.error("Can not retrieve DT thresholds", e);
		}

		return result;
	}

	/**
	 * For each resource found in the local document id cache, translates metric keys to ids and
	 * reads the DT threshold at the given timestamp. Resources missing from the cache are only
	 * logged and left out. Metrics with no DT object or threshold are left out, and the resource
	 * can still get an empty map. A null map gives an empty result.
	 */
	private DTThresholds getDtThresholds(Map<UUID, Map<MetricKey, Long>> metricInfoMap) {

		DTThresholds dtThresholds = new DTThresholds();

		if(metricInfoMap != null ){
			//retrieve dt objects
			for(Map.Entry<UUID, Map<MetricKey, Long>> entry: metricInfoMap.entrySet()){
				UUID resourceUuid = entry.getKey();

				XDBDocumentID docId = ResourceKeyIdCacheUtil.getXDBDocIdFromLocalCache(resourceUuid);

				if(docId != null) {
					Integer resourceId = docId.getInternalId();

					Map<MetricKey, Long> value = entry.getValue();

					if(value != null){
						//get attrkeyId map
						Map<Integer, Long> attrkeyIdMap = new HashMap<Integer, Long>();

						// Metric keys that map to the same id collapse into one entry, and the
						// later timestamp wins.
						for(Map.Entry<MetricKey, Long> metricKeyEntry : value.entrySet()){
							IMetricKeyDataService metricKeyDataService = AnalyticsMain.analytics.getDataServiceContainer().getMetricKeyDataService();
							Integer integer = metricKeyDataService.getMetricIdByKey(metricKeyEntry.getKey());
							attrkeyIdMap.put(integer, metricKeyEntry.getValue());
						}

						//from dt object get thresholds
						Map<Integer, Threshold> m = new HashMap<Integer, Threshold>();

						for(Map.Entry<Integer, Long> entry2 : attrkeyIdMap.entrySet()) {
							Integer attrkeyId = entry2.getKey();
							Long timestamp = entry2.getValue();

							DTObject dtObject = AnalyticsEngine.retrieveDTObject(resourceId, attrkeyId, DTType.dt);
							if(dtObject != null) {
								Threshold threshold = dtObject.getThreshold(timestamp);
								if(threshold != null){
									m.put(attrkeyId, threshold);
								}
							}
						}
						dtThresholds.put(resourceId, m);
					}
				}
				else {
					String errMsg = "Can not retrieve document Id for resource" + resourceUuid;
					logger.error(errMsg);
				}
			}
		}
		return dtThresholds;
	}

	/**
	 * Same threshold lookup as getDtThresholds, but keyed directly by internal resource id and
	 * metric id, so no UUID or metric key translation is needed. An exception anywhere replaces
	 * the whole result with an error result.
	 */
	public DTThresholds getDTThresholdsInternal(Map<Integer, Map<Integer, Long>> metricInfoMap) {

		PlatformTracer tracer = newTracer("getDTThresholdsInternal");
		DTThresholds result = new DTThresholds();
		try {
			if(metricInfoMap != null ){
				//retrieve dt objects
				for(Map.Entry<Integer, Map<Integer, Long>> entry: metricInfoMap.entrySet()){
					Integer resourceId = entry.getKey();

					Map<Integer, Long> attrkeyIdMap = entry.getValue();
					// A resource with a null map is left out of the result. An empty map gives an
					// empty threshold map.
					if(attrkeyIdMap != null){
						//from dt object get thresholds
						Map<Integer, Threshold> m = new HashMap<Integer, Threshold>();

						for(Map.Entry<Integer, Long> entry2 : attrkeyIdMap.entrySet()) {
							Integer attrkeyId = entry2.getKey();
							Long timestamp = entry2.getValue();

							DTObject dtObject = AnalyticsEngine.retrieveDTObject(resourceId, attrkeyId, DTType.dt);
							if(dtObject != null) {
								Threshold threshold = dtObject.getThreshold(timestamp);
								if(threshold != null){
									m.put(attrkeyId, threshold);
								}
							}
						}
						result.put(resourceId, m);
					}
				}
			}
		}
		catch (Exception e) {
			String errorMessage = "Can not retrieve DT thresholds: " + e.getMessage();
			result = new DTThresholds(errorMessage, tracer);
			logger.error(errorMessage, e);
		}

		return result;
	}

}
