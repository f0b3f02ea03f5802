package com.vmware.vcops.analytics;
import com.galvarex.alive.common.adapter3.ResourceStatus;
import com.galvarex.alive.common.adapter3.ResourceStatusList;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.controller.ControllerListenerActionEventQueueThread;
import com.galvarex.alive.controller.ControllerListenerEventQueueThread;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.AttributeCacheMap;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.analytics.statsprovider.StatsProviderManager;
import com.vmware.vcops.analytics.statsprovider.impl.ResourcePair;
import com.vmware.vcops.analytics.statsprovider.impl.StatsProviderDataUtil;
import com.vmware.vcops.analytics.statsprovider.impl.StatsProviderManagerImpl;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.common.stats.ProviderDetails;
import com.vmware.vcops.federation.ILDUEntity;
import com.vmware.vcops.platform.api.CapacityService;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.param.SynchronizeResourceShardsParam;
import com.vmware.vcops.platform.api.model.common.result.CountsResult;
import com.vmware.vcops.platform.api.model.common.result.GenericResult;
import com.vmware.vcops.platform.api.model.common.result.MapResult;
import com.vmware.vcops.platform.api.model.common.result.RebalanceProgressResult;
import com.vmware.vcops.platform.api.model.common.result.RemoveShardProgressResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.Resources;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.api.model.common.result.ShardBalancingSchemeResult;
import com.vmware.vcops.platform.api.model.placement.BalanceStatus;
import com.vmware.vcops.platform.common.analytics.AnalyticsInterface;
import com.vmware.vcops.platform.common.analytics.model.result.LoadedMetricIdsResult;
import com.vmware.vcops.platform.common.controller.ActionChangeParam;
import com.vmware.vcops.platform.common.controller.ResourceChangeParam;
import com.vmware.vcops.platform.common.sharding.ShardBalancingScheme;
import com.vmware.vcops.platform.common.sharding.ShardingManager;
import com.vmware.vcops.platform.common.sharding.ShardingManagerClient;
import com.vmware.vcops.platform.distributedtask.DistributedTaskException;
import com.vmware.vcops.platform.utils.ExceptionUtils;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

/**
 * Provides a layer of abstraction between the proxies for the Data Ingestion and Data Analysis services. This
 * abstraction will normally call the method in the service and also trace the method call for debugging purposes.
 */
public class AnalyticsServer implements ILDUEntity, AnalyticsInterface
{
	private static final Logger logger = Logger.getLogger(AnalyticsServer.class);

	/**
	 * Adds the list of no data receiving events on the specified adapter instance.
	 * @param airId adapter instance resource id
	 * @param noDataReceivingEvents
	 */
	public PlatformResult addNoDataReceivingEvents(Integer airId, Set<Integer> noDataReceivingEvents) {
		final String methodName = "addNoDataReceivingEvents";
		PlatformTracer tracer = newTracer(methodName);
		PlatformResult result = null;

		boolean isSucceded = false;
		try {
			isSucceded = AnalyticsEngine.getNoDataReceivingEventsHandler().addNoDataReceivingResourceIdOnAir(airId, noDataReceivingEvents);
			result = new PlatformResult(tracer);
		} catch (Exception ex) {
			String errMsg = methodName + " failed: " + ex.getMessage();
			logger.error(errMsg, ex);
			// result is assigned only after the handler call returns, so when the handler throws,
			// result is still null and the else branch builds the error result.
			if (result != null) { 
				result.addErrorMessage(errMsg); 
			} else {
				result = new PlatformResult(errMsg, tracer);
			}
		}

		// When the handler throws, isSucceded is still false, so the result carries both the
		// exception message and this one. The catch block always leaves result non-null, so this
		// call never runs on null.
		if (!isSucceded) {
			result.addErrorMessage("Failed to add NDR events on adapter instance.");
		}
		tracer.end();
		return result;
	}

	/**
	 * Removes the list of no data receiving events on the specified adapter instance.
	 * @param airId adapter instance resource id
	 * @param noDataReceivingEvents
	 */
	public PlatformResult removeNoDataReceivingEvents(Integer airId, Set<Integer> noDataReceivingEvents)
	{
		final String methodName = "removeNoDataReceivingEvents";
		PlatformTracer tracer = newTracer(methodName);
		PlatformResult result = null;

		boolean isSucceded = false;
		try {
			isSucceded = AnalyticsEngine.getNoDataReceivingEventsHandler().removeNoDataReceivingResourceIdOnAir(airId, noDataReceivingEvents);
			result = new PlatformResult(tracer);
		} catch (Exception ex) {
		    String errMsg = methodName + " failed: " + ex.getMessage();
			logger.error(errMsg, ex);
			if (result != null) { 
				result.addErrorMessage(errMsg); 
			} else {
				result = new PlatformResult(errMsg, tracer);
			}
		}

		// A thrown exception also leaves isSucceded false here, so both messages are added.
		if (!isSucceded) {
			result.addErrorMessage("Failed to remove NDR events on adapter instance.");
		}
		tracer.end();
		return result;
	}

    /**
     * Removes the NDR resources of the adapter instance when the adapter stops.
     * @param exceptAdInterInstanceId
     * @param airId adapter instance resource id
     */
    public PlatformResult removeNDREventsOnAdapterStop(Integer exceptAdInterInstanceId, Integer airId) {
        final String methodName = "removeNDREventsOnAdapterStop";
        PlatformTracer tracer = newTracer(methodName);
        PlatformResult result = null;

        try {
            // There is no success flag from this call; only an exception marks the result as
            // failed.
            AnalyticsEngine.getNoDataReceivingEventsHandler().removeNoDataReceivingResourceIdsOnAdapterStop(exceptAdInterInstanceId, airId);
            result = new PlatformResult(tracer);
        } catch (Exception ex) {
            String errMsg = methodName + " failed: " + ex.getMessage();
            logger.error(errMsg, ex);
            if (result != null) {
                result.addErrorMessage(errMsg);
            } else {
                result = new PlatformResult(errMsg, tracer);
            }
        }
        tracer.end();
        return result;
    }

	public PlatformResult sendControllerListenerResourceChangeEvent(Map<Integer, Map<ResourceChangeParam, String>> resourcesEvents) {
		final String methodName = "sendControllerListenerResourceChangeEvent";
		PlatformTracer tracer = newTracer(methodName);
		PlatformResult result = null;

		try {
			
			ControllerListenerEventQueueThread controllerListenerEventQueue = ControllerMain.controller.getControllerListenerEventQueue();
			// Without the queue no event can be delivered, so the whole call becomes an error
			// result instead of dropping the events one by one.
			if (controllerListenerEventQueue == null) {
				throw new RuntimeException("Failed to create instance of ControllerListenerEventQueueThread needed for resource change event processing");
			}
			// The keys of the outer map are not used. Every inner entry is queued as its own
			// event, and the entry's value is the execution id. If addNewEvent throws partway
			// through, events already queued stay queued while the result reports failure.
			for (Map<ResourceChangeParam, String> resourceEvents : resourcesEvents.values()) {
				for (Map.Entry<ResourceChangeParam, String> resourceEvent : resourceEvents.entrySet()) {
					String executionId = resourceEvent.getValue();
					ResourceChangeParam resourceChangeParam = resourceEvent.getKey();
					controllerListenerEventQueue.addNewEvent(executionId, resourceChangeParam);
				}
			}
			result = new PlatformResult(tracer);
		} catch (Exception ex) {
		    String errMsg = methodName + " failed: " + ex.getMessage();
			logger.error(errMsg, ex);
			if (result != null) { 
				result.addErrorMessage(errMsg); 
			} else {
				result = new PlatformResult(errMsg, tracer);
			}
		}
		tracer.end();
		return result;
	}

	public PlatformResult sendControllerListenerActionChangeEvent(Map<Integer, Map<ActionChangeParam, String>> actionsEvents) {
		final String methodName = "sendControllerListenerActionChangeEvent";
		PlatformTracer tracer = newTracer(methodName);
		PlatformResult result = null;

		try {
			
			ControllerListenerActionEventQueueThread controllerListenerActionEventQueue = ControllerMain.controller.getControllerListenerActionEventQueue();
			if (controllerListenerActionEventQueue == null) {
				throw new RuntimeException("Failed to create instance of ControllerListenerEventQueueThread needed for action change event processing");
			}
			// As with resource events, the outer keys are ignored, and a failure partway through
			// leaves earlier events queued.
			for (Map<ActionChangeParam, String> actionEvents : actionsEvents.values()) {
				for (Map.Entry<ActionChangeParam, String> actionEvent : actionEvents.entrySet()) {
					String executionId = actionEvent.getValue();
					ActionChangeParam actionChangeParam = actionEvent.getKey();
					controllerListenerActionEventQueue.addNewEvent(executionId, actionChangeParam);
				}
			}
			result = new PlatformResult(tracer);
		} catch (Exception ex) {
		    String errMsg = methodName + " failed: " + ex.getMessage();
			logger.error(errMsg, ex);
			if (result != null) { 
				result.addErrorMessage(errMsg); 
			} else {
				result = new PlatformResult(errMsg, tracer);
			}
		}
		tracer.end();
		return result;
	}

	public GenericResult<Boolean> isMemberAvailable()
	{
		String funcName = "isMemberAvailable";
		PlatformTracer tracer = newTracer(funcName);
		// The reply is always true; no local state is checked.
		GenericResult<Boolean> result = new GenericResult<Boolean>(true);
		tracer.end();
		return result;
	}

	@Override
	public LoadedMetricIdsResult getLoadedMetricIds(Set<Integer> resourceIds) {
		String funcName = "getLoadedMetricIds";
		PlatformTracer tracer = newTracer(funcName);
		LoadedMetricIdsResult result;
		try {
			GemfireCommunicator gemComm = AnalyticsMain.analytics.getGemfireCommunicator();
			Region<Integer, ResourceCache> primResCaches = gemComm.getLocalPrimaryResourceCaches();
			// The map is sized for the requested ids, the most entries it can receive.
			Map<Integer, ResourceMetricsResult.ResourceMetrics> resourceToMetricIds = new HashMap<Integer, ResourceMetricsResult.ResourceMetrics>(resourceIds.size());
			// Only caches whose primary copy is on this member are scanned. Requested ids held
			// elsewhere or not loaded are left out of the returned map rather than reported as
			// errors.
			for (Map.Entry<Integer, ResourceCache> resCacheEntry : primResCaches.entrySet()) {
				ResourceCache resCache = resCacheEntry.getValue();

				if (resCache != null && resourceIds.contains(resCache.getResourceId())) {
					AttributeCacheMap attributeCacheMap = resCache.getAttributeCacheMap();
					Collection<Integer> loadedMetricIds = attributeCacheMap.getLoadedMetricIds();
					int[] metricIds = new int[loadedMetricIds.size()];
					// This starts at -1 because it is incremented before each store; three loaded
					// ids fill slots 0, 1 and 2.
					int index = -1;
					for (Integer attrId : loadedMetricIds) {
						index ++;
						metricIds[index] = attrId;
					}
					resourceToMetricIds.put(resCache.getResourceId(), new ResourceMetricsResult.ResourceMetrics(metricIds));
				}
			}
			result = new LoadedMetricIdsResult(resourceToMetricIds, tracer);
		} catch (Exception e) {
			result = new LoadedMetricIdsResult("Exception occurred when getting loaded metric ids"
					+ ExceptionUtils.getMessage(e), tracer);
		}
		tracer.end();
		return result;
	}

	@Override
	public CountsResult<CommonConstants.ResourceStatusEnum> getCountsByStatuses(
			Set<CommonConstants.ResourceStatusEnum> resourceStatuses) {

		// Only resources whose primary copy is held by this member are counted, so the counts
		// cover this member's share alone.
		Collection<ResourceCache> localPrimaryResourceCaches = AnalyticsEngine.getLocalPrimaryResourceCaches();

		CommonConstants.ResourceStatusEnum[] allStatuses = CommonConstants.ResourceStatusEnum.values();
		int[] statusCounts = new int[allStatuses.length];

		for (ResourceCache resourceCache : localPrimaryResourceCaches)
		{
			ResourceStatusList resourceStatusList = resourceCache.getResourceStatusList(resourceStatuses);
			if(resourceStatusList != null && !resourceStatusList.isEmpty())
			{
				// bit mask of statuses already counted for this resource
				int statusAdded = 0;
				for (ResourceStatus status : resourceStatusList)
				{
					int ordinal = status.getStatus().ordinal();
					// Each status sets bit 1 << ordinal, so a resource adds at most one to a
					// status however many entries it has. A list holding two entries of one status
					// and one of another adds 1 to each. Java keeps only the low five bits of an
					// int shift count, so the bits stay distinct only while the enum has at most
					// 32 constants.
					if((statusAdded & (1 << ordinal)) == 0)
					{
						statusCounts[ordinal]++;
						statusAdded |= 1 << status.getStatus().ordinal();
					}
				}
			}
		}

		// A null or empty set means every status is reported, including those with a count of
		// zero.
		boolean isAllStatuses = resourceStatuses == null || resourceStatuses.isEmpty();
		Map<CommonConstants.ResourceStatusEnum, Integer> countResultMap = new HashMap<CommonConstants.ResourceStatusEnum, Integer>(isAllStatuses ? allStatuses.length : resourceStatuses.size());

		if (isAllStatuses)
		{
			for (int i = 0; i < allStatuses.length; i++)
			{
				countResultMap.put(allStatuses[i], statusCounts[i]);
			}
		}
		else
		{
			for (CommonConstants.ResourceStatusEnum resourceStatus : resourceStatuses)
			{
				// A requested status that no resource carries is still reported, with a count of
				// 0.
				countResultMap.put(resourceStatus, statusCounts[resourceStatus.ordinal()]);
			}
		}

		CountsResult<CommonConstants.ResourceStatusEnum> result = new CountsResult<CommonConstants.ResourceStatusEnum>(countResultMap);
		return result;
	}

	@Override
	public PlatformResult registerPDRSProvider(Map<Integer, UUID> adapterIdMap, String username, String password, boolean force)
	{

		String funcName = "registerPDRSProvider";
		PlatformTracer tracer = newTracer("registerPDRSProvider");
		PlatformResult result;
		try		
		{
			// Exactly one adapter instance is accepted, and only the value (the adapter UUID) of
			// that entry is used; the key is ignored. An empty or multi-entry map turns into an
			// error result through the catch below.
			if(adapterIdMap.size() != 1 )
			{
				throw new IllegalArgumentException("Unexpected adapter instance count");
			}
			StatsProviderManager statsProviderManager = new StatsProviderManagerImpl(AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService());
			UUID adapterId = adapterIdMap.entrySet().iterator().next().getValue();
			result = statsProviderManager.registerPDRSProvider(adapterId, username, password, force);
		} 
		catch (Exception e)
		{
			result = new PlatformResult("Exception occurred when register PDRS Provider" + e.getMessage(), tracer);
		}
		tracer.end();
		return result;
	}
	
	@Override
	public PlatformResult unRegisterPDRSProvider(Map<Integer, UUID> adapterIdMap, String username, String password)
	{

		String funcName = "unRegisterPDRSProvider";
		PlatformTracer tracer = newTracer("unRegisterPDRSProvider");
		PlatformResult result;
		try		
		{
			// The same single-entry rule as registerPDRSProvider applies; only the UUID value is
			// used.
			if(adapterIdMap.size() != 1 )
			{
				throw new IllegalArgumentException("Unexpected adapter instance count");
			}
			StatsProviderManager statsProviderManager = new StatsProviderManagerImpl(AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService());
			UUID adapterId = adapterIdMap.entrySet().iterator().next().getValue();
			result = statsProviderManager.unRegisterPDRSProvider(adapterId, username, password);
		} 
		catch (Exception e)
		{
			result = new PlatformResult("Exception occurred when un-register PDRS Provider" + e.getMessage(), tracer);
		}
		tracer.end();
		return result;
	}

	@Override
	public Result<ProviderDetails> getSelfPDRSProviderDetails()
	{
		String funcName = "getSelfPDRSProviderDetails";
		PlatformTracer tracer = newTracer("getSelfPDRSProviderDetails");
		ProviderDetails providerDetails = StatsProviderDataUtil.getProviderDetails();
		// The tracer is ended before being attached, so the returned trace is already closed.
		tracer.end();
		return Result.success(providerDetails, tracer);
	}
	
	/**
	 * Get the corresponding Python adapter instance id for the VC adapter instance id(s)
	 * 
	 * @param vcAdapterIds VC adapter instance ids
	 * 
	 * @return Map of vc adapter UUID and Python adpater UUID(if exists)
	 */
	@Override
	public MapResult<UUID, UUID> getPythonAdapterIds(Set<UUID> vcAdapterIds) {
		final String funcName = "getPythonAdapterIds";
		PlatformTracer tracer = newTracer(funcName);
		Map<UUID, UUID> vcToPythonMap = new HashMap<UUID, UUID>();
		// Null or empty input is not an error; it yields an empty map.
		if(vcAdapterIds != null && !vcAdapterIds.isEmpty()) {
			Resources vcAdapterResources = StatsProviderDataUtil.getAdapterResourceByAdapterKind("VMWARE");
			Resources pythonVcAdapterResources = StatsProviderDataUtil.getAdapterResourceByAdapterKind("PythonRemediationVcenterAdapter");
			Map<String, ResourcePair> adapterMap = StatsProviderDataUtil.createAdapterMap(vcAdapterResources, pythonVcAdapterResources);
			if(adapterMap != null && !adapterMap.isEmpty()) {
				for(ResourcePair resourcePair : adapterMap.values()) {
					// Only pairs where both the vCenter and the Python adapter resource exist are
					// mapped, so requested ids without a Python counterpart are absent from the
					// result.
					if(resourcePair.vcAdapterResource != null && resourcePair.pythonAdapterResource != null) {
						if(vcAdapterIds.contains(resourcePair.vcAdapterResource.getKey())) {
							vcToPythonMap.put(resourcePair.vcAdapterResource.getKey(), resourcePair.pythonAdapterResource.getKey());
						}
					}
				}
			}
		} else {
			logger.info("vcAdapterIds is null or emtpy");
		}
		if(logger.isDebugEnabled()) {
			logger.debug("vcToPythonMap=" + vcToPythonMap);
		}
		tracer.end();
		MapResult<UUID, UUID> result = new MapResult<UUID, UUID>(vcToPythonMap);
		result.setTracer(tracer);
		return result;
	}
	
	@Override
	public MapResult<UUID, BalanceStatus> getContainerBalanceStatus(
			Map<Integer, UUID> containerUuidMap) {
		final String funcName = "getContainerBalanceStatus";
		PlatformTracer tracer = newTracer(funcName);

		// Nothing here catches exceptions from the lookup or the capacity service, so they reach
		// the caller instead of becoming an error result.
		CapacityService capacityService = (CapacityService) ControllerMain.controller.getControllerCallbackHandler()
				.queryInterface(CapacityService.class);
		
		Set<UUID> containerUuidSet = new HashSet<UUID>();
		// The map keys are not used. Collecting the values into a set passes each container UUID
		// once, even when several keys map to it.
		containerUuidSet.addAll(containerUuidMap.values());
		
		Map<UUID, BalanceStatus> balanceStatusMap = capacityService.getContainerBalanceStatus(containerUuidSet);
		tracer.end();
		MapResult<UUID, BalanceStatus> result = new MapResult<UUID, BalanceStatus>(balanceStatusMap);
		result.setTracer(tracer);
		return result;
	}

	@Override
	public ShardBalancingSchemeResult getShardBalancingScheme() {
		PlatformTracer tracer = newTracer("getShardBalancingScheme");
		ShardBalancingSchemeResult result = new ShardBalancingSchemeResult();
		ShardBalancingScheme scheme = ShardingManager.getShardingManager().getShardBalancingScheme();
		result.setScheme(scheme);
		// The scheme is set even when null, so callers get an error message alongside a null
		// scheme.
		if (scheme == null) {
			result.addErrorMessage("Failed to create balancing scheme");
		}
		result.setTracer(tracer.end());
		return result;
	}

	@Override
	public PlatformResult rebalanceShards(ShardBalancingScheme balancingScheme) {
		PlatformTracer tracer = newTracer("rebalanceShards");
		PlatformResult result = new PlatformResult();
		try {
			ShardingManager.getShardingManager().rebalanceShards(balancingScheme);
		}
		catch (DistributedTaskException e) {
			LocalizedMsg lmsg = LocalizedMsg
					._tr("Failed to rebalance shards: %1",
							new Object[] { e.getMessage()});
			result.addErrorMessage(lmsg);
			logger.error(lmsg);
		}
		result.setTracer(tracer.end());
		return result;
	}

	@Override
	public PlatformResult removeShard(Set<String> sourceShardNames) {
		PlatformTracer tracer = newTracer("removeShard");
		PlatformResult result = new PlatformResult();
		try {
			ShardingManager.getShardingManager().removeShards(sourceShardNames);
		}
		catch (Exception e) {
			LocalizedMsg lmsg = LocalizedMsg
					._tr("Failed to remove shard: %1",
							new Object[] {  e.getMessage()});
			result.addErrorMessage(lmsg);
			logger.error(lmsg);
		}
		result.setTracer(tracer.end());
		return result;
	}

	@Override
	public RemoveShardProgressResult getShardRemoveProgress() {
		PlatformTracer tracer = newTracer("getShardMoveProgress");
		RemoveShardProgressResult result = ShardingManager.getShardingManager().getShardRemoveProgress();
		// The sharding manager's own trace is nested under this call's tracer before that tracer
		// replaces it on the result.
		tracer.add(result.getTracer());
		result.setTracer(tracer.end());
		return result;
	}

	@Override
	public PlatformResult stopShardRebalancing() {
		PlatformTracer tracer = newTracer("stopShardRebalancing");
		PlatformResult result = new PlatformResult();
		// The result never carries an error; an exception from stopRebalancing propagates to the
		// caller.
		ShardingManager.getShardingManager().stopRebalancing();
		result.setTracer(tracer.end());
		return result;
	}

	@Override
	public PlatformResult synchronizeResourceShards(SynchronizeResourceShardsParam param) {
		PlatformTracer tracer = newTracer("synchronizeResourceShards");
		// The id is read before the try so the error message can include it. A null param throws
		// here, outside the catch.
		int resourceId = param.getResourceId();
		PlatformResult result;
		try {
			ShardingManagerClient client = new ShardingManagerClient();
			result = client.synchronizeResource(resourceId, param.getShardingModulePrefixes());
			tracer.add(result.getTracer());
		}
		catch (Exception e) {
			LocalizedMsg lmsg = LocalizedMsg
					._tr("Failed to synchronize shard data for resource %1 : %2", new Object[] { resourceId, ExceptionUtils.getMessage(e)});
			result = new PlatformResult(lmsg, tracer);
			logger.error(lmsg);
		}
		tracer.end();
		return result;
	}

	@Override
	public RebalanceProgressResult getShardRebalanceProgress()
	{
		PlatformTracer tracer = newTracer("getShardRebalancingProgress");
		RebalanceProgressResult result = ShardingManager.getShardingManager().getRebalanceProgress();
		// As in getShardRemoveProgress, the manager's trace is nested before the tracer is
		// replaced.
		tracer.add(result.getTracer());
		result.setTracer(tracer.end());
		return result;
	}
}
