package com.vmware.vcops.analytics;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.capacity.CapacityComputationSelfMonitoringUtil;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.IProblemSymptomInfo;
import com.galvarex.analytics.dataobject.ProblemEventInfo;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.vm.GenericContainerUtils;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings.BadgeState;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettingsWrapper;
import com.vmware.vcops.analytics.alertdef.AlertDefinitionCache;
import com.vmware.vcops.analytics.symptomdef.PolicyBadgeSettingLocalCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.analytics.utils.counter.AnalyticsDataCountsCollector;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.common.util.AuthorizationChecker;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.federation.ILDUEntity;
import com.vmware.vcops.licensing.LicensingAnalyticsService;
import com.vmware.vcops.platform.api.CapacityService;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.CapacityDefinitionPerInstanceSearchParam;
import com.vmware.vcops.platform.api.model.common.param.DataCountsParam.DataTypeEnum;
import com.vmware.vcops.platform.api.model.common.result.CapacityComputationInfo;
import com.vmware.vcops.platform.api.model.common.result.CapacityComputationInfoResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityDefinitionPerInstanceResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityPreComputationInfo;
import com.vmware.vcops.platform.api.model.common.result.DistributedTasksResult;
import com.vmware.vcops.platform.api.model.common.result.FiveMinCapacityMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.capacity.selfmonitoring.CapacitySelfMonitoringInfo;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.analytics.AnalyticsInterface;
import com.vmware.vcops.platform.common.analytics.model.result.AnalyticsDataCountsResult;
import com.vmware.vcops.platform.common.analytics.model.result.BadgeStateResult;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;
import com.vmware.vcops.platform.utils.ExceptionUtils;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import org.apache.log4j.Logger;

public class AnalyticsServer implements ILDUEntity, AnalyticsInterface {

    private static final Logger logger = Logger.getLogger(AnalyticsServer.class);

    private AuthorizationChecker authChecker;
    /**
     * @param resourceMetricValues ; key=resourceID , value=set of metric values, all
     *        values must be double
     */
    public BadgeStateResult getResourceBadgeStates(
            Map<UUID, Set<Double>> resourceMetricValues, Badge badge) {
    	final String funcName = "getResourceBadgeStates";
    	PlatformTracer tracer = newTracer("getResourceBadgeStates");
        if (resourceMetricValues == null || resourceMetricValues.isEmpty() || badge == null) {
            logger.warn("Empty/null list of values passed to getResourceBadgeStates");
            List<BadgeState> emptyResults = Collections.<BadgeState>emptyList();
            
            return new BadgeStateResult(emptyResults, tracer.end());
        }

        // Resource id to (metric value to badge state). Resources whose settings are missing never
        // get an entry here.
        Map<UUID, Map<Double, BadgeState>> resourceBadgeStates =
                new HashMap<UUID, Map<Double, BadgeState>>(resourceMetricValues.size());
        BadgeStateResult result = new BadgeStateResult(resourceBadgeStates);
        Map<UUID, ResourceKindKey> resourceKindKeys = new HashMap<UUID, ResourceKindKey>();
        DataServiceContainer dataServiceContainer =
                ControllerMain.controller.getDataServiceContainer();
        IResourceDataCachingService resourceDataCachingService =
                dataServiceContainer.getLocalResourceDataCachingService();
        // Only resources that have an effective policy appear here, so a resource with no policy
        // is reported later, in the loop over the input values.
        Map<UUID, UUID> policyIds =
                AnalyticsEngine.getEffectivePolicyIds(resourceMetricValues.keySet());
        Map<UUID, Set<ResourceKindKey>> policyKindMapping =
                new HashMap<UUID, Set<ResourceKindKey>>();
        // First pass: find each resource's adapter and resource kind, and collect the distinct
        // kinds under each policy. This lets the badge settings be fetched once per (policy, kind)
        // pair rather than once per resource.
        for (Entry<UUID, UUID> resourcePolicyEntry : policyIds.entrySet()) {
            com.vmware.statsplatform.persistence.resource.ResourceKey resourceKey =
                    resourceDataCachingService.getResourceKeyByUUID(resourcePolicyEntry.getKey()
                            .toString());
            if (resourceKey != null) {
                ResourceKindKey resourceKindkey =
                        new ResourceKindKey(resourceKey.getAdapterKind(),
                                resourceKey.getResourceKind());
                resourceKindKeys.put(resourcePolicyEntry.getKey(), resourceKindkey);

                Set<ResourceKindKey> resourceKinds =
                        policyKindMapping.get(resourcePolicyEntry.getValue());
                if (resourceKinds == null) {
                    resourceKinds = new HashSet<ResourceKindKey>();
                    policyKindMapping.put(resourcePolicyEntry.getValue(), resourceKinds);
                }
                resourceKinds.add(resourceKindkey);
            }
            else {
                logger.error("Resource not found: " + resourcePolicyEntry.getKey());
                result.addErrorMessage(LocalizedMsg._tr("Resource not found: "
                        + resourcePolicyEntry.getKey()));
                result.setSucceededPartially(true);
            }
        }
        // Second pass: policy to (kind to threshold settings). A pair with no settings is left
        // out, so its resources are skipped in the last pass.
        Map<UUID, Map<ResourceKindKey, BadgeThresholdSettings>> policyBadgeSettings = new HashMap<UUID, Map<ResourceKindKey, BadgeThresholdSettings>>();
        for (Entry<UUID, Set<ResourceKindKey>> policyResourceKinds : policyKindMapping.entrySet()) {
            for (ResourceKindKey resourceKindKey : policyResourceKinds.getValue()) {
                BadgeThresholdSettingsWrapper wrapper =
                        PolicyBadgeSettingLocalCache.getInstance().getBadgeThresholdSetting(policyResourceKinds.getKey(),
                                resourceKindKey.adapterKind, resourceKindKey.resourceKind);
                if (wrapper == null || wrapper.getBadgeThresholdSetting() == null) {
                    logger.error("Unable to retrieve the badge settings for badge: "
                            + badge.getName() + ", policy: " + policyResourceKinds.getKey());
                    result.addErrorMessage(LocalizedMsg._tr("Unable to retrieve the badge settings for badge: "
                            + badge.getName() + ", policy: " + policyResourceKinds.getKey()));
                    result.setSucceededPartially(true);
                }
                else {
                    Map<ResourceKindKey, BadgeThresholdSettings> resourceKindSettings = policyBadgeSettings.get(policyResourceKinds.getKey());
                    if (resourceKindSettings == null) {
                        resourceKindSettings = new HashMap<ResourceKindKey, BadgeThresholdSettings>();
                        policyBadgeSettings.put(policyResourceKinds.getKey(), resourceKindSettings);
                    }
                    resourceKindSettings.put(resourceKindKey, wrapper.getBadgeThresholdSetting());
                }
            }
        }
        // Last pass: evaluate the values. Resources skipped here because their kind or settings
        // are missing were already reported in the passes above.
        for (Entry<UUID, Set<Double>> resourceMetricValue : resourceMetricValues.entrySet()) {
            UUID policyId = policyIds.get(resourceMetricValue.getKey());
            if (policyId != null) {
                Map<ResourceKindKey, BadgeThresholdSettings> kindSettings =
                        policyBadgeSettings.get(policyId);
                if (kindSettings != null) {
                    ResourceKindKey resourceKindKey =
                            resourceKindKeys.get(resourceMetricValue.getKey());
                    if (resourceKindKey != null) {
                        BadgeThresholdSettings badgeSettings = kindSettings.get(resourceKindKey);
                        if (badgeSettings != null) {
                            Map<Double, BadgeState> valueStateMap =
                                    resourceBadgeStates.get(resourceMetricValue.getKey());
                            if (valueStateMap == null) {
                                valueStateMap = new HashMap<Double, BadgeState>();
                                resourceBadgeStates.put(resourceMetricValue.getKey(), valueStateMap);
                            }

                            // A value already present in this resource's map is not evaluated
                            // again.
                            for (Double value : resourceMetricValue.getValue()) {
                                BadgeState state = valueStateMap.get(value);
                                if (state == null) {
                                    valueStateMap.put(value, badgeSettings.getBadgeState(badge, value));
                                }
                            }
                        }
                    }
                }
            }
            else {
                logger.error("Resource does not have an effective policy: "
                        + resourceMetricValue.getKey());
                result.addErrorMessage(LocalizedMsg._tr("Resource does not have an effective policy: "
                        + resourceMetricValue.getKey()));
                result.setSucceededPartially(true);
            }
        }

        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Returns the badge states of a single resource for the given metric values.
     * 
     * @see AnalyticsInterface#getBadgeState(java.util.UUID, com.vmware.vcops.alerts.badges.Badge, java.util.List)
     */
    public BadgeStateResult getBadgeState(UUID resourceId, Badge badge, List<Double> metricValues) {
        Set<Double> metricValuesSet = null;
        if (metricValues != null) {
            //convert list of Double values to set of Double values
            metricValuesSet = new HashSet<Double>(metricValues);
        }
        return getResourceBadgeStates(Collections.singletonMap(resourceId, metricValuesSet),
                                      badge);
    }

    public AuthorizationChecker getAuthChecker() {
        return authChecker;
    }

    public void setAuthChecker(AuthorizationChecker authChecker) {
        this.authChecker = authChecker;
    }
    
    /**
     * Gets the resource capacity computation state by resource uuid
     */
    public CapacityComputationInfo getResourceCapacityComputationState(UUID resourceUuid) {
    	final String funcName = "getResourceCapacityComputationState";
        PlatformTracer tracer = newTracer("getResourceCapacityComputationState");
        CapacityComputationInfo result = null;
        try {
        	IResourceDataCachingService resourceDataCache = 
        			AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService();
            // The remote call is addressed by the resource's integer id, so the UUID is converted
            // first.
            Map<UUID, Integer> uuidToIntId = resourceDataCache.getUuidIntIds(Collections.singleton(resourceUuid));

            if (uuidToIntId != null) {
            	Integer intId = uuidToIntId.get(resourceUuid);

            	// The function name is built as
            	// "CapacityService.getResourceCapacityComputationState". It must match the
            	// capacity service method name exactly, which is why funcName copies the method
            	// name.
            	result = (CapacityComputationInfo)ShardingGemfireFunctionExecutor.
            			getGemfireFunctionExecutor().
            			executeForResourceOnServer(
            					CapacityService.class.getSimpleName() + "." + funcName,
            					intId, new Object[] { resourceUuid });

            } else {
            	logger.warn("No internal is retrieved for resource " + resourceUuid);
            	
            	result = new CapacityComputationInfo(null,
            			CapacityComputationInfo.ComputationState.UNKNOWN);
            }
            
            result.setTracer(tracer);
        } catch (Exception e) {
			String msg = funcName + " failed: " + e.getMessage();
			result = new CapacityComputationInfo(msg, tracer);
			logger.warn(msg);
        }
        // The result holds the tracer, so ending it here also covers the error path.
        tracer.end();
        return result;
    }
    
    public CapacityDefinitionPerInstanceResult getCapacityDefinitionPerInstanceByMaxWorkLoad(ResourceKeyUuid resourceId,
			CapacityDefinitionPerInstanceSearchParam workloadAttributeList){
		final String methodName = "getCapacityDefinitionPerInstanceByMaxWorkLoad";
		PlatformTracer tracer = newTracer(methodName);
		// Built before the try so the error path can return the same object, with its resource id
		// and kind key, plus the error message.
		CapacityDefinitionPerInstanceResult result = new CapacityDefinitionPerInstanceResult(tracer,workloadAttributeList.resourceUUid,workloadAttributeList.rscKindKey);
		
		try {
			// A missing kind key is turned into an exception so it takes the same error path as a
			// lookup failure.
			if(workloadAttributeList.rscKindKey==null)
				throw new Exception("Resource Kind Key is not present for Resource UUID : " + workloadAttributeList.resourceUUid);
			
			result.dimensions.addAll(GenericContainerUtils.getCapacityDefinitionPerInstanceByMaxWorkLoad(workloadAttributeList));
		} catch (Exception ex) {
			String errMsg = methodName + " failed:" + ex.getMessage();
			logger.error(errMsg,ex);
			result.addErrorMessage(errMsg);
			return result;
		} finally {
			// Runs on both the normal and the error return.
			tracer.end();
		}

		return result;
	}
    
    /**
     * Any failure is returned as an error result rather than thrown.
     */
    public CapacityPreComputationInfo getResourcePreComputationInfo(UUID resourceUuid) {
    	final String funcName = "getResourcePreComputationInfo";
        PlatformTracer tracer = newTracer("getResourcePreComputationInfo");
        CapacityPreComputationInfo result = null;
        try {
            Long lastPreComputationTime = AnalyticsMain.analytics.
        			getDataServiceContainer().getResourceDataService().
        			getLastCapacityPreComputationTrueTime(resourceUuid.toString());
            
            // The time is passed on as read, and it may be null.
            result = new CapacityPreComputationInfo(lastPreComputationTime);
            
            result.setTracer(tracer);
            
        } catch (Exception e) {
			String msg = funcName + " failed: " + e.getMessage();
			result = new CapacityPreComputationInfo(msg, tracer);
			logger.warn(msg);
        }
        tracer.end();
        return result;
    }
    
    public FiveMinCapacityMetricsResult getFiveMinCapacityDataPoints(UUID resourceUUID, ResourceKindKey resourceKindKey, 
    		List<MetricKey> metricKeys, Date startDate, Date endDate){
    	final String funcName = "getFiveMinCapacityDataPoints";
        PlatformTracer tracer = newTracer("getFiveMinCapacityDataPoints");
        
        FiveMinCapacityMetricsResult result = null;
        try {
        	IResourceDataCachingService resourceDataCache =	AnalyticsMain.analytics.
    					getDataServiceContainer().getLocalResourceDataCachingService();
            Map<UUID, Integer> uuidToIntId = resourceDataCache.getUuidIntIds(Collections.singleton(resourceUUID));
            if (uuidToIntId != null) {
            	Integer intId = uuidToIntId.get(resourceUUID);

            	// Sent under the name "CapacityService.getFiveMinCapacityDataPoints", and the
            	// arguments must be in the order that method takes them.
            	result = (FiveMinCapacityMetricsResult) ShardingGemfireFunctionExecutor.
        			getGemfireFunctionExecutor().
        			executeForResourceOnServer(
        					CapacityService.class.getSimpleName() + "." + funcName,
        					intId, new Object[] { resourceUUID, resourceKindKey, metricKeys, startDate, endDate });

            	result.setTracer(tracer);
            } else {
            		logger.warn("No internal is retrieved for resource " + resourceUUID);
            		
            		result = new FiveMinCapacityMetricsResult(null);
            
            }
        } catch (Exception e) {
			String msg = funcName + " failed: " + e.getMessage();
			result = new FiveMinCapacityMetricsResult(msg, tracer);
			logger.warn(msg);
        }
        tracer.end();
        return result;
    }
    
    /**
     * Keys of resAlarms are integer resource ids and values are the alarm UUIDs wanted for that
     * resource. The result maps each requested alarm to the symptom definition ids of its
     * triggered instances. Requested alarms that are not active and triggered, or whose resource
     * is not in the local cache, are absent from the result rather than reported.
     */
    public Result<Map<UUID, Set<String>>> getSymptomDefIdsForAlarms(Map<Integer, Set<UUID>> resAlarms) {
    	final String funcName = "getSymptomDefIdsForAlarms";
        PlatformTracer tracer = newTracer("getSymptomDefIdsForAlarms");
        Map<UUID, Set<String>> result = new HashMap<UUID, Set<String>>();
        
        for (Entry<Integer, Set<UUID>> entry : resAlarms.entrySet()) {
            ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(entry.getKey());
            if (resCache != null) {
                List<IProblemSymptomInfo> activeAlarms = resCache.getAllActiveAlarms(null);
                for (IProblemSymptomInfo peInfo : activeAlarms) {
                    // Only triggered entries are cast, so the cast relies on every triggered entry
                    // being a ProblemEventInfo.
                    if(!peInfo.isTriggered()) {
                        continue;
                    }
                    
                    ProblemEventInfo alarm = (ProblemEventInfo)peInfo;
                    UUID alarmUuid = UUID.fromString(alarm.getAlarmID().getUUID());
                    if (entry.getValue().contains(alarmUuid)) {
                        // The same alarm UUID seen on more than one entry has its symptom ids
                        // merged into one set.
                        Set<String> symptomDefIds = result.get(alarmUuid);
                        if (symptomDefIds == null) {
                            symptomDefIds = new HashSet<String>();
                            result.put(alarmUuid, symptomDefIds);
                        }
                        symptomDefIds.addAll(alarm.getSymptomDefIds());
                    }
                }
            }
        }
        
        tracer.end();
        return Result.success(result);
    }

    /**
     * Unlike most methods here, an exception from the licensing service is not caught and reaches
     * the caller.
     */
    public PlatformResult checkLicensing() {
        logger.info("Starting the licensing check.");
        String funcName = "checkLicensing";
        PlatformTracer tracer = newTracer("checkLicensing");
        final LicensingAnalyticsService licensingService =
                AnalyticsMain.analytics.getLicensingService();

        licensingService.checkLicensing();

        logger.info("Finished the licensing check.");
        PlatformResult result = new PlatformResult(tracer);
        tracer.end();
        return result;
    }
    
    public PlatformResult updateSymptomDefinitionInCache(String symDefId) {
    	final String funcName = "updateSymptomDefinitionInCache";
        PlatformTracer tracer = newTracer("updateSymptomDefinitionInCache");
        
        // Success result. It is replaced by an error result if the cache reload throws.
        PlatformResult result = new PlatformResult();
        try {
        	SymptomDefinitionCache.getInstance().loadSymptomDefinitionToCache(symDefId);
            
        	result.setTracer(tracer);
        } catch (Exception e) {
	        String msg = funcName + " failed: " + e.getMessage();
	        result = new PlatformResult(msg, tracer);
	        logger.warn(msg);
        }
        tracer.end();
        return result;
    }
    
    public PlatformResult updateAlertDefinitionInCache(String alertDefId) {
    	final String funcName = "updateAlertDefinitionInCache";
        PlatformTracer tracer = newTracer("updateAlertDefinitionInCache");
        
        PlatformResult result = new PlatformResult();
        try {
        	AlertDefinitionCache.getInstance().loadAlertDefinitionToCache(alertDefId);
            
        	result.setTracer(tracer);
        } catch (Exception e) {
	        String msg = funcName + " failed: " + e.getMessage();
	        result = new PlatformResult(msg, tracer);
	        logger.warn(msg);
        }
        tracer.end();
        return result;
    }

    @Override
    public AnalyticsDataCountsResult getDataCounts(Collection<Integer> resourceIds,
            boolean fetchDTHistoryInfo, Set<DataTypeEnum> dataTypes) {
        String funcName = "getDataCounts";
        PlatformTracer tracer = newTracer("getDataCounts");
        AnalyticsDataCountsResult result = new AnalyticsDataCountsResult(tracer);
        AnalyticsDataCountsCollector collector = new AnalyticsDataCountsCollector();
        // The collector fills result in place, and the returned object is the same instance.
        collector.collect(result, tracer, resourceIds, fetchDTHistoryInfo, dataTypes);
        tracer.end();
        return result;
    }

    @Override
    public PlatformResult prepareClusterServicesForShutdown() {
        String funcName = "prepareClusterServicesForShutdown";
        PlatformTracer tracer = new PlatformTracer("prepareClusterServicesForShutdown");
        System.out.println(">>> Preparing cluster services for shut down...");
        PlatformResult result;
        try {
            logger.log(CustomLogLevel.information, "disabling adapter instance rebalance");
            // This comes first, so rebalance is already off by the time analytics goes offline.
            ControllerMain.controller.getProperties().setEnableAdapterRebalance(false);
            logger.log(CustomLogLevel.information, "adapter instance rebalance is disabled");

            AnalyticsMain.analytics.takeOffline(true);
            
            // tracer.end() is passed into the result on both the success and the failure path.
            result = new PlatformResult(tracer.end());
            System.out.println(">>> Finished preparing cluster service for shut down.");
        } catch (Exception e) {
            String msg = funcName + " failed: " + e.getMessage();
            logger.error(msg, e);
            result = new PlatformResult(msg, tracer.end());
            System.out.println(">>> Failed to prepare cluster service for shut down: " +
                    ExceptionUtils.getMessage(e));
        }

        return result;
    }

    @Override
    public DistributedTasksResult getRunningDistributedTasks() {
        String funcName = "getRunningDistributedTasks";
        PlatformTracer tracer = newTracer("getRunningDistributedTasks");
        DistributedTasksResult result;
        try {
            DistributedTaskExecutor taskExecutor = AnalyticsMain.analytics.getTaskExecutor();
            result = taskExecutor.getRunningDistributedTasks();
        } catch (Exception e) {
            String msg = funcName +  " failed: " + ExceptionUtils.getMessage(e);
            logger.error(msg, e);
            result = new DistributedTasksResult(msg, tracer);
        }
        tracer.end();
        return result;
    }

    @Override
    public CapacityComputationInfoResult getCapacityComputationInfo() {
        String methodName = "getCapacityComputationInfo";
        PlatformTracer tracer = newTracer(methodName);
        CapacityComputationInfoResult result = null;
        try {
            // The guard skips the String.format call when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Attempt to get Capacity Computation Info"));
            }
            
            result = new CapacityComputationInfoResult(tracer, 
                    CapacityComputationSelfMonitoringUtil.instance.getAndClearCapacitySelfMonitoringDataIfFinished());
            
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Got Capacity self monitoring information: %s", 
                    result.capacityComputationInfo));
            }
            
        } catch (Exception ex) {
            String errMsg = methodName + " failed:" + ex.getMessage();
            logger.error(errMsg,ex);
            // result is only non-null here if the failure came after the data was taken, from the
            // debug logging. Returning it keeps data that the call above has already cleared.
            if (result != null) {
                result.addErrorMessage(errMsg);
                
                return result;
            }
            
            // The failure came before the data was read, so an empty self-monitoring object stands
            // in.
            result = new CapacityComputationInfoResult(errMsg, tracer, new CapacitySelfMonitoringInfo());
            
            return result;
        } finally {
            // Also runs for both early returns in the catch block.
            tracer.end();
        }

        return result;
    }

}
