package com.vmware.vcops.analytics;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.util.MetricDataDistributorUtil;
import com.galvarex.analytics.AnalyticsGemfireStatistics;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.plugins.alertplugins.AlertTransmissionWrapper;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.symptom.SymptomTypeData;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.analytics.utils.EventAlarmInfo;
import com.vmware.vcops.common.util.AuthorizationChecker;
import com.vmware.vcops.common.violation.MetricViolation;
import com.vmware.vcops.common.violation.Violation;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.controller.retriever.AlarmService;
import com.vmware.vcops.federation.ILDUEntity;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.alarm.AlarmResult;
import com.vmware.vcops.platform.api.model.alarm.AlertResult;
import com.vmware.vcops.platform.api.model.alarm.ResourceContribAlarmResult;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Alert;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.result.DataPointListResult;
import com.vmware.vcops.platform.api.model.common.result.ForwardDataInfoResult;
import com.vmware.vcops.platform.api.model.common.result.SliceResourceCacheResult;
import com.vmware.vcops.platform.api.model.common.result.VcopsHealth;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.analytics.AnalyticsInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

public class AnalyticsServer implements ILDUEntity, AnalyticsInterface {

	private static final Logger logger = Logger.getLogger(AnalyticsServer.class);

	private AuthorizationChecker authChecker;
	
	
	private AnalyticsGemfireStatistics gemfireStats;

	private LDUID lduId;
	
	public AnalyticsServer(AuthorizationChecker authChecker) {
		this.authChecker = authChecker;
	}
	
	public AnalyticsServer(AuthorizationChecker authChecker, AnalyticsGemfireStatistics gemfireStats) {
		this.authChecker = authChecker;
		this.gemfireStats=gemfireStats;
	}

	private PlatformTracer newTracer(String methodName) {
		// Example name: "<lduId>.<analyticsResource>.AnalyticsServer.getVcopsHealth".
		return new PlatformTracer(getHomeLDUId() + "." + PlatformEnvironment.getAnalyticsResourceName()  + "." + 
									AnalyticsServer.class.getSimpleName()+"."+methodName);
	}
	
	@Override
	public Boolean isAvailable(){
		return Boolean.TRUE;
	}
	
	/**
	 * The first non-null id is cached. A null from analytics leaves the field unset, so later
	 * calls ask again.
	 */
	private LDUID getHomeLDUId() {
		if (lduId == null) {
			lduId = AnalyticsMain.analytics.getHomeLDUId();
		}
		return lduId;
	}
	
	@Override
	public ForwardDataInfoResult getForwardDataInfo() {
		final PlatformTracer tracer = newTracer("getForwardDataInfo");

		ForwardDataInfoResult result = null;
		GemfireCommunicator gemfireCommunicator = AnalyticsMain.analytics.getGemfireCommunicator();
		Region<String, ForwardData> localPrimaryForwardData = gemfireCommunicator.getLocalPrimaryForwardData();
		Region<String, ForwardData> localForwardData = gemfireCommunicator.getLocalForwardData();
		// Checked only when assertions are enabled; otherwise a null region fails at size().
		assert(localForwardData != null && localPrimaryForwardData != null);

		int primaryDataCount = localPrimaryForwardData.size();
		int localDataCount = localForwardData.size();
		
		ForwardDataInfoResult.ForwardDataInfo forwardDataInfo = new ForwardDataInfoResult.ForwardDataInfo(primaryDataCount, localDataCount);
		ForwardDataInfoResult.ForwardDataSliceInfo sliceInfo = 
				new ForwardDataInfoResult.ForwardDataSliceInfo(PlatformEnvironment.getAnalyticsInstanceName(), forwardDataInfo);

		result = new ForwardDataInfoResult(getHomeLDUId(), sliceInfo);

		result.setTracer(tracer.end());
		return result;
	}
	
	@Override
	public SliceResourceCacheResult getSliceResourceCachesInfo() {
		final PlatformTracer tracer = newTracer("getSliceResourceCachesInfo");

		SliceResourceCacheResult result = null;
		GemfireCommunicator gemfireCommunicator = AnalyticsMain.analytics.getGemfireCommunicator();
		Map<Integer, ResourceCache> localResourceCaches = gemfireCommunicator.getLocalResourceCaches();
		Map<Integer, ResourceCache> primaryResourceCaches = gemfireCommunicator.getLocalPrimaryResourceCaches();
		assert(localResourceCaches != null && primaryResourceCaches != null);

		// Both key sets are copied into TreeSets so the caches' own key sets are never modified,
		// and the output is sorted. Example: local {1,2,3} and primary {2} give primaryResources
		// {2} and localResources {1,3}.
		Set<Integer> localResources = new TreeSet<Integer>(localResourceCaches.keySet());
		Set<Integer> primaryResources = new TreeSet<Integer>(primaryResourceCaches.keySet());
		localResources.removeAll(primaryResources);
		
		String analyticsInstanceName = PlatformEnvironment.getAnalyticsInstanceName();
		String analyticsResourceName = PlatformEnvironment.getAnalyticsResourceName();
		SliceResourceCacheResult.SliceResourceCacheInfo.ResourceCacheInfo resourceCacheInfo =
			new SliceResourceCacheResult.SliceResourceCacheInfo.ResourceCacheInfo(
					analyticsResourceName, primaryResources, localResources);
		SliceResourceCacheResult.SliceResourceCacheInfo sliceResourceCacheInfo = 
			new SliceResourceCacheResult.SliceResourceCacheInfo(analyticsInstanceName, resourceCacheInfo);
		result = new SliceResourceCacheResult(getHomeLDUId(), sliceResourceCacheInfo);
		
		result.setTracer(tracer.end());
		return result;
	}
	
	@Override
	public DataPointListResult generateComputedMetricPreview(ResourceKeyUuid key, String expr, long startTime,
			long endTime, int interval, boolean activeResourcesOnly) {
		final PlatformTracer tracer = newTracer("generateComputedMetricPreview");
		DataPointListResult result = null;
		
		// Any exception becomes an error result carrying its message, with the tracer attached.
		// The tracer is ended after either branch.
		try {
			DataPointList list = MetricDataDistributorUtil.generateComputedMetricPreview(expr, key,
												startTime, endTime, interval, activeResourcesOnly);
			result = new DataPointListResult(list);
			result.setTracer(tracer);
		} catch (Exception e) {
			result = new DataPointListResult(e.getMessage(), tracer);
		}
		tracer.end();
		
		return result;
	}
	
	@Override
	public VcopsHealth getVcopsHealth() {
		final PlatformTracer tracer = newTracer("getVcopsHealth");
		
		AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
		
		VcopsHealth result = (VcopsHealth)analyticsClient.performOperationOnAllResources(
				new VcopsHealthOperation(), VcopsHealth.class, tracer);
		
		result.setTracer(tracer.end());

		return result;
	}

	private ResourceContribAlarmResult getContributingAlarms(PlatformTracer tracer) {
		AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
		
		ResourceContribAlarmResult result = 
			(ResourceContribAlarmResult)analyticsClient.performOperationOnAllResources(new GetContributingAlarmsOperation(),
					ResourceContribAlarmResult.class, tracer);
		
		return result;
	}
	
	private AlarmResult cancelAlarms(Map<Integer, Set<UUID>> resToAlarms, PlatformTracer tracer) {
		AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
		
		AlarmResult result = 
			(AlarmResult)analyticsClient.performOperationOnResources(new CancelAlarmsOperation(resToAlarms),
				AlarmResult.class, tracer, resToAlarms.keySet());
		
		return result;
	}
	
	@Override
	public AlertResult getActiveAlerts(Set<UUID> resourceIds, 
			Set<CommonConstants.AlertStateEnum> states, Set<Alert.AlertImpact> impacts) {
		final PlatformTracer tracer = newTracer("getActiveAlerts");
		
		AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;

		Set<Integer> requestResources = new HashSet<Integer>();
		
		DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();

		if (dataServiceContainer == null) {
			// Throws instead of returning an error result, so callers see a RuntimeException.
			throw new RuntimeException("Cluster is offline");
		}		
		IResourceDataCachingService resourceDataCache =	dataServiceContainer.getLocalResourceDataCachingService();

		Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources();

		// UUIDs that do not resolve are logged and dropped. A null allowed set means no filtering
		// by user.
		for (UUID resUuid : resourceIds) {
			XDBDocumentID xdbId = resourceDataCache.getIdByUUID(resUuid.toString());
			if (xdbId != null) {
				// skip resources the current user is not allowed to see
				if (allowedResources != null && !allowedResources.contains(xdbId.getInternalId())) {
					continue;
				}
				requestResources.add(xdbId.getInternalId());
			} else {
				logger.error("Failed to convert resource uuid to xdb document id: " + resUuid.toString());
			}
		}
		// Returns an empty result without calling the cluster when nothing is left, for example
		// when every id was filtered out or failed to resolve.
		if (requestResources.isEmpty()) {
			AlertResult result = new AlertResult();
			result.setTracer(tracer.end());
			return result;
		}
		// A null impacts set is passed on as null, not as an empty set.
		Set<String> impactStrs = null;
		
		if (impacts != null) {
			impactStrs = new HashSet<String>(impacts.size());
			for (Alert.AlertImpact impact : impacts) {
				impactStrs.add(impact.getName());
			}
		}
		AlertResult result = (AlertResult)analyticsClient.performOperationOnResources(
				new GetActiveAlertsOperation(states, impactStrs), 
				AlertResult.class, tracer, requestResources);
		
		result.setTracer(tracer.end());

		return result;
	}
	
	/**
	 * Cancels all contributing alarms.
	 * The result only carries error messages of failed steps.
	 */
	public AlarmResult cancelAllContributingAlarms() {
		final PlatformTracer tracer = newTracer("cancelAllContributingAlarms");
		
		AlarmResult result = new AlarmResult();
		// Steps run in order and each failure returns early with a single error message. Later
		// steps never run after a failure.
		ResourceContribAlarmResult contribAlarmRslt = getContributingAlarms(tracer);
		if (!contribAlarmRslt.isSucceeded()) {
			result.addErrorMessage("Failed to get contributing alarms from cache: " + contribAlarmRslt.getErrorMessage());
			result.setTracer(tracer.end());
			return result;
		}
		
		Map<Integer, Set<UUID>> resToAlarms = contribAlarmRslt.getResContribAlarms();
		// No contributing alarms counts as success with nothing cancelled.
		if (resToAlarms == null || resToAlarms.isEmpty()) {
			result.setTracer(tracer.end());
			return result;
		}
		AlarmResult alarmRslt = cancelAlarms(resToAlarms, tracer);
		if (!alarmRslt.isSucceeded()) {
			result.addErrorMessage("Failed to cancel contributing alarms: " + alarmRslt.getErrorMessage());
			result.setTracer(tracer.end());
			return result;
		}
		result.setTracer(tracer.end());

		return result;
	}
	
	@Override
	public AlertResult cancelAllAlerts() {
		final PlatformTracer tracer = newTracer("cancelAllAlerts");
		
		AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
		
		AlertResult result = (AlertResult)analyticsClient.performOperationOnAllResources(
				new CancelAllAlertsOperation(), AlertResult.class, tracer);
		
		result.setTracer(tracer.end());

		return result;
	}
	
	@Override
	public AlertResult cancelAlerts(Collection<AlertBase> alerts) {
		final PlatformTracer tracer = newTracer("cancelAlerts");
		
		// The returned message names alertIds, while the log says the alert set is empty.
		if (alerts == null || alerts.isEmpty()) {
			String errMsg = "empty set of alerts";
			logger.warn("cancel alerts: " + errMsg);
			return new AlertResult("alertIds must not be null or empty", tracer.end());
		}
		
		Map<Integer, List<AlertBase>> resourceToAlerts = new HashMap<Integer, List<AlertBase>>();
		
		logger.info("cancel alerts: number of alerts to cancel: " + alerts.size());

		// Groups alerts by resource id so each resource gets a single request; several alerts on
		// one resource share one list.
		for (AlertBase alertBase : alerts) {
			
			Integer resourceId = alertBase.getResourceId();
			
			List<AlertBase> alertBases = resourceToAlerts.get(resourceId);
			if (alertBases == null) {
				alertBases = new ArrayList<AlertBase>();
				resourceToAlerts.put(resourceId, alertBases);
			}
			alertBases.add(alertBase);
		}
		AlertResult result = new AlertResult();
		
		try {
			// Must run before the UUID sets are built: it removes resources the engine has not
			// loaded from resourceToAlerts, so only loaded resources reach the engine call. If it
			// throws partway, no keys are removed and every resource is still sent to the engine.
			Map<UUID, Long> cancelledAlerts = cancelAlertsForNotLoadedResources(resourceToAlerts);
			result.addIdCancelTimeMap(cancelledAlerts);
		} catch (Exception e) {
			logger.error("Failed to cancel alerts for not monitored resources", e);
		}		
		
		// The map can be empty here once not-loaded resources are removed, and then the cluster
		// call is skipped.
		if (!resourceToAlerts.isEmpty()) {
			Map<Integer, Set<UUID>> resourceToAlertUuids = new HashMap<Integer, Set<UUID>>();

			for (Map.Entry<Integer, List<AlertBase>> entry : resourceToAlerts.entrySet()) {
				Set<UUID> uuids = new HashSet<UUID>();
				for (AlertBase alert : entry.getValue()) {
					uuids.add(UUID.fromString(alert.getAlertID().getUUID()));
				}
				
				resourceToAlertUuids.put(entry.getKey(), uuids);
			}	

			AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;

			AlertResult resultTmp = (AlertResult)analyticsClient.performOperationOnResources(
					new CancelAlertsOperation(resourceToAlertUuids), 
					AlertResult.class, tracer, resourceToAlerts.keySet());
			// An engine failure is only logged; the result stays successful and still carries any
			// alerts cancelled in the store.
			if (resultTmp.isSucceeded()) {
				result.addIdCancelTimeMap(resultTmp.getIdCancelTimeMap());
			} else {
				logger.warn("cancel alerts: CancelAlertsOperation failed: " + resultTmp.getErrorMessage());
			}
		}
		result.setTracer(tracer.end());
		
		return result;
	}

	private List<AlertData> retrieveAlerts(Collection<UUID> alertIds) {
		DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
		
		if (dataServiceContainer == null) {
			throw new RuntimeException("Cluster is offline");
		}
		
		IAlertDataService alertDataService =
			dataServiceContainer.getAlertShardingClient();

		List<AlertData> alertDataList = null;
				
		try {
			Set<XDBDocumentID> ids = new HashSet<XDBDocumentID>(alertIds.size());
			for (UUID alertId : alertIds) {
				ids.add(PersistenceService.createXDBDocumentID(ObjectType.ALERT, alertId.toString()));
			}
			alertDataList = alertDataService.fetchByIdSet(ids);
		} catch(Exception e) {
			logger.error("Failed to get alerts from db", e);
		}
		
		return alertDataList;
	}
	
	private void saveAlert(AlertData alertData) {
		DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
		
		if (dataServiceContainer == null) {
			throw new RuntimeException("Cluster is offline");
		}
		
		IAlertDataService alertDataService =
			dataServiceContainer.getAlertShardingClient();
		try {
			alertDataService.update(alertData);
		} catch(Exception e) {
			logger.error("Failed to update alert in db", e);
		}
	}
	
	 /**
	  * Cancels alerts directly in the store for resources missing from the engine's existing
	  * resource ids, and mutates the caller's map by removing those resources.
	  */
	 private Map<UUID, Long> cancelAlertsForNotLoadedResources(Map<Integer, List<AlertBase>> resourceToAlerts) {
		
		Set<Integer> resIds = AnalyticsEngine.getExistingResourceIds();
		
		List<Integer> notLoadedResources = new ArrayList<Integer>();
		Map<UUID, Long> cancelledAlerts = new HashMap<UUID, Long>();
		// One timestamp is shared by every cancellation in this call, so the store's cancel time
		// and the returned id-to-time map always agree.
		long curTime = System.currentTimeMillis();

		DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
		IAlertDataService alertDataService =
				dataServiceContainer.getAlertShardingClient();
		
		for (Map.Entry<Integer, List<AlertBase>> entry : resourceToAlerts.entrySet()) {
			Integer resourceId = entry.getKey();
			List<AlertBase> toBeCanceledAlerts = entry.getValue();
			// Entries with a null or empty alert list are neither cancelled here nor removed, so
			// they stay in the map for the engine call.
			if (!resIds.contains(resourceId) && toBeCanceledAlerts != null && !toBeCanceledAlerts.isEmpty()) {
				notLoadedResources.add(resourceId);
				List<UUID> alertIds = new ArrayList<UUID>();
				for (AlertBase alert : toBeCanceledAlerts) {
					alertIds.add(UUID.fromString(alert.getAlertID().getUUID()));
				}
				if (alertDataService.cancelAlerts(resourceId, alertIds, curTime)) {
					for(AlertBase ab: toBeCanceledAlerts){
						// set cancelTime and status
						ab.setCancelDate(curTime);
						// Status and cancel date are set only after the store confirms the cancel,
						// before the plugins are notified.
						ab.setStatus(2);
						AlertTransmissionWrapper.getInstance().cancelAlertForAllPlugins(ab);
						cancelledAlerts.put(UUID.fromString(ab.getAlertID().getUUID()), curTime);
					}
				}
			}
		}
		
		if (!notLoadedResources.isEmpty()) {

			// Resources are removed whether or not the store reported success, so alerts the store
			// did not cancel are not passed on to the engine.
			resourceToAlerts.keySet().removeAll(notLoadedResources);
		}
		return cancelledAlerts;
	}
	
	/**
	 * rqeust:  cancel alarms.
	 * response: Return set of cancelled alarms.
	 */
	@Override
	public AlarmResult cancelEventAlarms(Collection<UUID> alarmIds) {
		final PlatformTracer tracer = newTracer("cancelEventAlarms");
		
		if (alarmIds == null || alarmIds.isEmpty()) {
			return new AlarmResult("alarmIds must not be null or empty", tracer.end());
		}
		
		DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
		
		if (dataServiceContainer == null) {
			throw new RuntimeException("Cluster is offline");
		}
		
		IAlarmDataService alarmDataService =
			dataServiceContainer.getAlarmShardingClient();

		List<AlarmData> alarmDataList = null;
		try {
			Set<XDBDocumentID> ids = new HashSet<XDBDocumentID>(alarmIds.size());
			for (UUID alarmId : alarmIds) {
				ids.add(PersistenceService.createXDBDocumentID(ObjectType.ALARM, alarmId.toString()));
			}
			alarmDataList = alarmDataService.fetchByIdSet(ids);
		} catch(Exception e) {
			// A fetch failure comes back as an error result, while an offline cluster throws
			// instead.
			return new AlarmResult(e.toString(), tracer.end());
		}
		
		// The ids were valid but none matched a stored alarm.
		if (alarmDataList == null || alarmDataList.isEmpty()) {
			return new AlarmResult("no alarm found", tracer.end());
		}
		
		Map<Integer, EventAlarmInfo> resourceToAlarms = new HashMap<Integer, EventAlarmInfo>();
		Map<UUID, AlarmData> uuidToAlarm = new HashMap<UUID, AlarmData>();
		
		for (AlarmData alarmData : alarmDataList) {
			// Every fetched alarm goes into uuidToAlarm, including local value alarms that get no
			// bucket below.
			uuidToAlarm.put(UUID.fromString(alarmData.getId().getUUID()), alarmData);
			Integer resourceId = alarmData.getResourceId().getInternalId();
			EventAlarmInfo eventAlarmInfo = resourceToAlarms.get(resourceId);
			if (eventAlarmInfo == null) {
				eventAlarmInfo = new EventAlarmInfo();
				resourceToAlarms.put(resourceId, eventAlarmInfo);
			}
			
			CommonConstants.EventTypes eventType = alarmData.getType();
			
			SymptomTypeData symptomTypeData = alarmData.getSymptomType();
			
			// fault symptoms are recognized by their classification and subclassification
			Integer classification = symptomTypeData.getClassification();
			Integer subClassification = symptomTypeData.getSubClassification();
			// Each alarm lands in at most one bucket, checked in this order: fault, then value by
			// metric key, then resource.
			if (classification.intValue() == 12 && subClassification.intValue() == 5) {
				eventAlarmInfo.addFaultEvent(UUID.fromString(alarmData.getId().getUUID()));
				continue;
			}
			
			if (eventType != null && eventType == CommonConstants.EventTypes.VALUE) {
				// local alarms are skipped
				if (alarmData.isLocal() != null && alarmData.isLocal()) {
					continue;
				}
				// metric symptom
				Violation violation = alarmData.getViolation();
				// Asserts run only with -ea. Without them, a non-metric violation fails at the
				// cast below with a ClassCastException.
				assert(violation instanceof MetricViolation);
				int attrKeyId = ((MetricViolation)violation).getMetricKeyId();
				eventAlarmInfo.addValueEvent(attrKeyId, UUID.fromString(alarmData.getId().getUUID()));
				continue;
			}

			eventAlarmInfo.addResourceEvent(UUID.fromString(alarmData.getId().getUUID()));
		}
		
		AlarmResult result = new AlarmResult();

		try {
			AlarmService alarmSrv = new AlarmService();
			// A failure here is logged and the engine call still runs for whatever
			// resourceToAlarms holds.
			List<AlarmData> cancelledAlarms = cancelAlarmsForNotLoadedResources(resourceToAlarms, uuidToAlarm);
			result.addAlarms(alarmSrv.createAlarms(cancelledAlarms));
		} catch (Exception e) {
			logger.error("Failed to cancel alarms for not monitored resources", e);
		}		
		
		if (!resourceToAlarms.isEmpty()) {
			AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;

			AlarmResult resultTmp = 
				(AlarmResult)analyticsClient.performOperationOnResources(new CancelEventAlarmsOperation(resourceToAlarms),
				AlarmResult.class, tracer, resourceToAlarms.keySet());

			// A failed engine call adds no alarms and is not logged; the result stays successful.
			if (resultTmp.isSucceeded()) {
				result.addAlarms(resultTmp.getAlarms());
			}
		}
		result.setTracer(tracer.end());
		
		return result;
	}
}
