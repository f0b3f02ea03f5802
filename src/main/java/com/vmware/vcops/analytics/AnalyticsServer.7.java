package com.vmware.vcops.analytics;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.FaultEvent;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.vcops.analytics.retriever.topn.TopNAnalysisAlertRetriever;
import com.vmware.vcops.analytics.utils.EventAlarmInfo;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.controller.data.utils.ResourceDataConversionUtil;
import com.vmware.vcops.controller.retriever.AlarmAlertUtil;
import com.vmware.vcops.controller.retriever.AlarmService;
import com.vmware.vcops.federation.ILDUEntity;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.alarm.AlarmResult;
import com.vmware.vcops.platform.api.model.alarm.AlertResult;
import com.vmware.vcops.platform.api.model.alarm.ResourceContribAlarmResult;
import com.vmware.vcops.platform.api.model.alarm.dataobject.AlarmResourceTuple;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Alert;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParamForAlert;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisRootCauseMetricResult;
import com.vmware.vcops.platform.api.model.common.result.VcopsHealth;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.analytics.AnalyticsInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.log4j.Logger;

/**
 * Answers analytics queries from the alert state held in this node's resource caches. The nested
 * operations only act on resource ids whose cache is local and skip the others.
 */
public class AnalyticsServer implements ILDUEntity, AnalyticsInterface {
    private static final Logger logger = Logger.getLogger(AnalyticsServer.class);

    /**
     * Never throws: a null param or any exception from the retriever becomes an error result that
     * carries this call's tracer.
     */
    public TopNAnalysisRootCauseMetricResult getTopNRootCauseMetric(TopNAnalysisParamForAlert param) {
        String funcName = "getTopNRootCauseMetric";
        PlatformTracer tracer = newTracer(funcName);
        TopNAnalysisRootCauseMetricResult result = null;
        if (param != null) {
            try {
                TopNAnalysisAlertRetriever topNRetriever = new TopNAnalysisAlertRetriever(param);
                result = topNRetriever.getTopNRootCauseMetric();
                // Only checked when assertions are enabled; otherwise a null result fails at the
                // next line and ends up in the catch below.
                assert result != null;
                // Nests the retriever's tracer under this call's tracer, so the caller gets one
                // trace tree rooted at this method.
                PlatformTracer tracer2 = result.getTracer();
                if (tracer2 != null) {
                    tracer.add(tracer2);
                    result.setTracer(tracer);
                }
            }
            catch (Exception e) {
                String errMsg = funcName + " failed: " + e.getMessage();
                logger.error(errMsg, e);
                result = new TopNAnalysisRootCauseMetricResult(e.getMessage(), tracer);
            }
        }
        else {
            result = new TopNAnalysisRootCauseMetricResult("param is null.", tracer);
        }
        // Runs on every path, so the tracer in the returned result is always ended.
        tracer.end();

        return result;
    }

    /**
     * Same contract as getTopNRootCauseMetric: error results instead of exceptions, and the
     * retriever's tracer is nested under this one.
     */
    public TopNAnalysisResult getTopNRootCauseResources(TopNAnalysisParamForAlert param) {
        String funcName = "getTopNRootCauseResources";
        PlatformTracer tracer = newTracer(funcName);
        TopNAnalysisResult result = null;
        if (param != null) {
            try {
                TopNAnalysisAlertRetriever topNRetriever = new TopNAnalysisAlertRetriever(param);
                result = topNRetriever.getTopNRootCauseResources();
                assert result != null;
                PlatformTracer tracer2 = result.getTracer();
                if (tracer2 != null) {
                    tracer.add(tracer2);
                    result.setTracer(tracer);
                }
            }
            catch (Exception e) {
                String errMsg = funcName + " failed: " + e.getMessage();
                logger.error(errMsg, e);
                result = new TopNAnalysisResult(e.getMessage(), tracer);
            }
        }
        else {
            result = new TopNAnalysisResult("param is null.", tracer);
        }
        tracer.end();
        return result;
    }

    /**
     * Folds the active administrative alerts of every local resource into one health value.
     */
    private static class VcopsHealthOperation implements ResourceCacheOperation<VcopsHealth> {

        private static final long serialVersionUID = -4090279834455400050L;

        @Override
        public VcopsHealth process(Map<Integer, UUID> resourceIds) {
            PlatformTracer tracer = new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName()+
                                                               ".VcopsHealthOperation.process");
            // Starts at NONE, so an empty id map, or one with no local caches or no such alerts,
            // yields NONE.
            VcopsHealth result = new VcopsHealth(VcopsHealth.InternalColor.NONE);
            for (Map.Entry<Integer, UUID> entry : resourceIds.entrySet()) {
                ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(entry.getKey());
                if (resCache != null) {
                    List<AlertBase> alerts = resCache.getAllActiveAdministrativeAlerts();
                    // Skipping empty lists keeps resources without alerts from being merged at
                    // all.
                    if (!alerts.isEmpty()) {
                        VcopsHealth resourceHealth = new VcopsHealth(alerts);
                        result.merge(resourceHealth);
                    }
                }
            }
            result.setTracer(tracer.end());
            return result;
        }
    }

    /**
     * Maps each contributing resource to the ids of alarms that feed the active alerts on the
     * requested resources.
     */
    private static class GetContributingAlarmsOperation implements ResourceCacheOperation<ResourceContribAlarmResult> {

        private static final long serialVersionUID = -483352989254244266L;

        public GetContributingAlarmsOperation() {
        }

        @Override
        public ResourceContribAlarmResult process(Map<Integer, UUID> resourceIds) {
            PlatformTracer tracer = new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName() +
                                                               ".GetContributingAlarmsOperation.process");
            ResourceContribAlarmResult result = new ResourceContribAlarmResult();
            Map<Integer, Set<UUID>> resToAlarms = new HashMap<Integer, Set<UUID>>();
            // Copies the keys so that filtering does not change the caller's map.
            Set<Integer> resourceIdSet = new HashSet<Integer>(resourceIds.keySet());
            Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources();
            // A null allowed set means no restriction, and no filtering is done.
            if (allowedResources != null) {
                resourceIdSet.retainAll(allowedResources);
            }
            for (Integer rid : resourceIdSet) {
                ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);
                if (resCache != null) {
                    List<AlertBase> alerts = resCache.getAllActiveAlerts();
                    if ((alerts != null) && !alerts.isEmpty()) {
                        for (AlertBase ab : alerts) {
                            if (ab.getAlarms() == null) {
                                continue;
                            }

                            for (AlertBase.AlarmSymptomDef alarm : ab.getAlarms()) {
                                // The alarm's resource can differ from the resource holding the
                                // alert, which is why the map is keyed by this id and not by rid.
                                Integer resId = alarm.getResourceId();
                                if (resId == null) {
                                    continue;
                                }

                                // Set semantics drop an alarm that several alerts share, so each
                                // alarm id appears once per resource.
                                UUID alarmId = UUID.fromString(alarm.getAlarmId().getUUID());
                                Set<UUID> alarmIdSet = resToAlarms.get(resId);
                                if (alarmIdSet == null) {
                                    alarmIdSet = new HashSet<UUID>();
                                    resToAlarms.put(resId, alarmIdSet);
                                }
                                alarmIdSet.add(alarmId);
                            }
                        }
                    }
                }
            }

            // Filters a second time because alarms can name resources outside the allowed set even
            // when the alert's resource was allowed.
            if (allowedResources != null) {
                resToAlarms.keySet().retainAll(allowedResources);
            }
            result.setResContribAlarms(resToAlarms);
            result.setTracer(tracer.end());

            return result;
        }
    }

    /**
     * Collects the active alerts of the local resources, filtered by the given states and impacts,
     * and converts them to API alerts.
     */
    private static class GetActiveAlertsOperation implements ResourceCacheOperation<AlertResult> {

        private static final long serialVersionUID = 3692488424037358083L;

        private Set<CommonConstants.AlertStateEnum> states;

        private Set<String> impacts;

        public GetActiveAlertsOperation(Set<CommonConstants.AlertStateEnum> states, Set<String> impacts) {
            this.states = states;
            this.impacts = impacts;
        }

        @Override
        public AlertResult process(Map<Integer, UUID> resourceIds) {
            PlatformTracer tracer = new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName()+
                                                               ".GetActiveAlertsOperation.process");
            AlertResult result = new AlertResult();
            List<AlertBase> alertBases = new ArrayList<AlertBase>();
            // The id map is not checked against the user's allowed resources here, unlike the
            // contributing-alarms and cancel-all operations.
            for (Integer rid : resourceIds.keySet()) {
                ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);
                if (resCache != null) {
                    alertBases.addAll(resCache.getActiveAlerts(states, impacts));
                }
            }
            result.setAlerts(convertAlerts(alertBases));
            result.setTracer(tracer.end());
            return result;
        }
    }

    /**
     * Throws before converting anything if the data service container is missing, so the result is
     * either complete or absent.
     */
    private static List<Alert> convertAlerts(List<AlertBase> alertBases) {
        List<Alert> result = new ArrayList<Alert>(alertBases.size());
        
        DataServiceContainer dataServiceContainer =  AnalyticsMain.analytics.getDataServiceContainer();
        if (dataServiceContainer == null)
        {
            throw new RuntimeException("Cluster is offline");
        }
        IResourceDataCachingService resourceDataCache =
            dataServiceContainer.getLocalResourceDataCachingService();
        // Caches problem names by alert definition id for this call only. A null name is cached
        // too, because containsKey is used, and is not looked up again.
        Map<String, String> probNames = new HashMap<String, String>();
        for (AlertBase alertBase : alertBases) {
            UUID resUuid = null;
            XDBDocumentID resXdbId =
                resourceDataCache.getIdByIntegerId(alertBase.getResourceId());
            // Leaves the resource UUID null when the integer id has no document id.
            if (resXdbId != null)
                resUuid = UUID.fromString(resXdbId.getUUID());
            Alert alert = new Alert(UUID.fromString(alertBase.getAlertID().getUUID()),
                                    resUuid,
                                    alertBase.getStartDate(),
                                    alertBase.getUpdateDate(),
                                    EventConstants.AlertCriticalityEnum.getAlertCriticalityByLevel(alertBase.getCriticality()),
                                    alertBase.getType());
            // A zero cancel time marks an alert that has not been cancelled.
            if (alertBase.getCancelDate() != null) {
                alert.setCancelTimeUtc(alertBase.getCancelDate());
            }
            else {
                alert.setCancelTimeUtc(0L);
            }
            alert.setSubType(alertBase.getSubtype());
            String alertDefId = alertBase.getAlertDefinitionId();
            alert.setAlertDefinitionId(alertDefId);
            if (alertDefId != null) {
                String probName = null;
                if (probNames.containsKey(alertDefId)) {
                    probName = probNames.get(alertDefId);
                }
                else {
                    probName = AlarmAlertUtil.getLocalizedProblemNameById(alertDefId);
                    probNames.put(alertDefId, probName);
                }
                alert.setProblemName(probName);
            }
            alert.setImpact(Alert.AlertImpact.fromName(alertBase.getImpact()));
            alert.setStatus(EventConstants.AlertStatusEnum.getAlertStatusByValue(alertBase.getStatus()));
            alert.setControlState(alertBase.getControlState());
            alert.setSuspendUntilUTC(alertBase.getSuspendUntilUTC());
            alert.setOwnerId(null);
            // The resource key is set only when one is found for the document id.
            com.vmware.statsplatform.persistence.resource.ResourceKey resourceKey =
                resourceDataCache.getResourceCache().getResourceKeyFromDocId(resXdbId, false);
            if (resourceKey != null)
                alert.setResourceKey(ResourceDataConversionUtil.convertToResourceKeyConf(resourceKey));
            result.add(alert);
        }

        return result;
    }

    /**
     * Cancels every alert on each local resource the user may cancel alerts on.
     */
    private static class CancelAllAlertsOperation implements ResourceCacheOperation<AlertResult> {

        private static final long serialVersionUID = -483352989254244266L;

        public CancelAllAlertsOperation() {
        }

        @Override
        public AlertResult process(Map<Integer, UUID> resourceIds) {
            PlatformTracer tracer = new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName()+
                                                               ".CancelAllAlertsOperation.process");
            AlertResult result = new AlertResult();
            Set<Integer> resourceIdSet = new HashSet<Integer>(resourceIds.keySet());
            // Uses the "alerts.cancel" scoped set; null means no restriction.
            Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources("alerts.cancel");
            if (allowedResources != null) {
                resourceIdSet.retainAll(allowedResources);
            }
            for (Integer rid : resourceIdSet) {
                ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);
                // The cache is fetched only to confirm the resource is local before cancelling.
                if(resCache != null){
                    AnalyticsEngine.cancelAllAlerts(rid);
                }
            }
            result.setTracer(tracer.end());
            return result;
        }
    }

    /**
     * Cancels the given alert ids per resource and reports the cancel time of each alert.
     */
    private static class CancelAlertsOperation implements ResourceCacheOperation<AlertResult> {

        private static final long serialVersionUID = -4090279834455400050L;

        private Map<Integer, Set<UUID>> resourceToAlerts;

        public CancelAlertsOperation(Map<Integer, Set<UUID>> resourceToAlerts) {
            this.resourceToAlerts = resourceToAlerts;
        }

        @Override
        public AlertResult process(Map<Integer, UUID> resourceIds) {
            PlatformTracer tracer = new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName() +
                                                               ".CancelAlertsOperation.process");
            AlertResult result = new AlertResult();
            Map<UUID, Long> cancelledAlerts = new HashMap<UUID, Long>();
            for (Integer rid : resourceIds.keySet()) {
                ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);
                // A resource that is not local is logged with the alert ids it leaves uncancelled,
                // and processing moves on.
                if (resCache == null) {
                    Set<UUID> alertIds = resourceToAlerts.get(rid);
                    logger.warn("cancel alerts: failed to get resource cache for rid: "+rid+", alerts not canceled: "
                                        + (alertIds == null ? "null" : (alertIds.size() + " - " + alertIds)));
                    continue;
                }
                Set<UUID> alertIds = resourceToAlerts.get(rid);
                if ((alertIds != null) && !alertIds.isEmpty()) {
                    // Results are merged into one map, so the same alert id coming back for two
                    // resources keeps the later time.
                    cancelledAlerts.putAll(AnalyticsEngine.cancelAlerts(alertIds, rid));
                }
            }

            result.setIdCancelTimeMap(cancelledAlerts);
            result.setTracer(tracer.end());
            return result;
        }
    }

    /**
     * Cancels the given alarm ids on each local resource. Nothing is reported back except the
     * tracer.
     */
    private static class CancelAlarmsOperation implements ResourceCacheOperation<AlarmResult> {
        private Map<Integer, Set<UUID>> resourceToAlarms;

        public CancelAlarmsOperation(final Map<Integer, Set<UUID>> resourceToAlarms) {
            super();
            // Rejecting null here is why process reads the map without a null check.
            if (resourceToAlarms == null) {
                throw new IllegalArgumentException("resourceToAlarms must not be null");
            }
            this.resourceToAlarms = resourceToAlarms;
        }

        @Override
        public AlarmResult process(Map<Integer, UUID> resourceIds) {
            PlatformTracer tracer = new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName() +
                                                               ".CancelAlarmsOperation.process");
            AlarmResult result = new AlarmResult();
            for (Integer rid : resourceIds.keySet()) {
                ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);
                if (resCache == null) {
                    continue;
                }
                Set<UUID> alarmIds = resourceToAlarms.get(rid);
                if ((alarmIds != null) && !alarmIds.isEmpty()) {
                    AnalyticsEngine.cancelAlarms(alarmIds, rid);
                }
            }

            result.setTracer(tracer.end());
            return result;
        }
    }

    /**
     * Cancels fault events, resource-level events and attribute-level events per resource, then
     * returns the alarm data for whatever was cancelled.
     */
    private static class CancelEventAlarmsOperation implements ResourceCacheOperation<AlarmResult> {
        private static final long serialVersionUID = -4090279834455400050L;

        private Map<Integer, EventAlarmInfo> resourceToAlarms;

        public CancelEventAlarmsOperation(Map<Integer, EventAlarmInfo> resourceToAlarms) {
            this.resourceToAlarms = resourceToAlarms;
        }

        @Override
        public AlarmResult process(Map<Integer, UUID> resourceIds) {
            PlatformTracer tracer =
            new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName()+
            ".CancelEventAlarmsOperation.process");
            AlarmResult result = new AlarmResult();
            List<AlarmResourceTuple> alarmResourceTuples = new ArrayList<AlarmResourceTuple>();

            // Fails before any event is cancelled, so an offline cluster leaves all events
            // untouched.
            DataServiceContainer dataServiceContainer =
                AnalyticsMain.analytics.getDataServiceContainer();
            if (dataServiceContainer == null) {
                throw new RuntimeException("Cluster is offline");
            }
            IAlarmDataService alarmDataService =
                dataServiceContainer.getAlarmShardingClient();

            for (Integer rid : resourceIds.keySet()) {
                ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);
                if (resCache == null) {
                    continue;
                }
                EventAlarmInfo eventAlarmInfo = resourceToAlarms.get(rid);
                if (eventAlarmInfo == null) {
                    continue;
                }
                // this is Fault Event
                Set<UUID> alarmIds = eventAlarmInfo.getFaultEventIds();
                if ((alarmIds != null) && !alarmIds.isEmpty()) {
                    Set<FaultEvent> faultEvents = new HashSet<FaultEvent>();
                    // Only fault events whose alarm id was requested are taken; other event types
                    // in the list are skipped.
                    for (EventBase eventBase : resCache.getActiveFaultAlarms()) {
                        if (!(eventBase instanceof FaultEvent)) {
                            continue;
                        }

                        FaultEvent faultEvent = (FaultEvent) eventBase;
                        UUID alarmUuid = UUID.fromString(faultEvent.getxAlarmID().getUUID());
                        if (alarmIds.contains(alarmUuid)) {
                            // All matches on a resource are stamped with the current time, and the
                            // events are handed back through addFaultEvents to record the
                            // cancellation.
                            faultEvent.setCancelDate(System.currentTimeMillis());
                            faultEvents.add(faultEvent);
                            AlarmResourceTuple alarmResourceTuple =
                                new AlarmResourceTuple(rid,
                                                       UUID.fromString(faultEvent.getxAlarmID().getUUID()));
                            alarmResourceTuples.add(alarmResourceTuple);
                        }
                    }

                    if (!faultEvents.isEmpty()) {
                        AnalyticsEngine.addFaultEvents(faultEvents, rid);
                        logger.info("fault events to cancel: " + faultEvents.size());
                    }
                }

                // resource level events
                alarmIds = eventAlarmInfo.getResourceEventIds();
                if((alarmIds != null) && !alarmIds.isEmpty()){
                    // Only the ids that cancelEvents returns are recorded, not every id that was
                    // requested.
                    for(UUID aUUID : AnalyticsEngine.cancelEvents(alarmIds, rid)){
                        AlarmResourceTuple alarmResourceTuple =
                            new AlarmResourceTuple(rid, aUUID);
                        alarmResourceTuples.add(alarmResourceTuple);
                    }
                    logger.info("resource level events to cancel: " + alarmIds);
                }

                // attribute level events
                Map<Integer, Set<UUID>> valueEventIds = eventAlarmInfo.getValueEventIds();
                if((valueEventIds != null) && !valueEventIds.isEmpty()){
                    // Value event ids are keyed by their own resource id, and the whole map is
                    // passed along with rid.
                    for(UUID aUUID : AnalyticsEngine.cancelValueEvents(valueEventIds, rid)){
                        AlarmResourceTuple alarmResourceTuple =
                            new AlarmResourceTuple(rid, aUUID);
                        alarmResourceTuples.add(alarmResourceTuple);
                    }
                    logger.info("attribute level events to cancel: ");
                    for(Integer resId : valueEventIds.keySet()){
                        logger.info(resId + " : " + valueEventIds.get(resId));
                    }
                }
            }
            List<AlarmData> alarmDataList = null;
            try {
                // Looks up the requested resources and the cancelled tuples. By this point the
                // cancellations have already been applied, so a failure here only loses the
                // returned alarm data.
                alarmDataList =
                        alarmDataService.getAlarmsByResourceIDs(resourceIds.keySet(),
                                                                alarmResourceTuples);
            } catch (Exception e) {
                // The error result still carries an ended tracer, like the success path.
                return new AlarmResult(e.toString(), tracer.end());
            }
            AlarmService alarmSrv = new AlarmService();
            result.setAlarms(alarmSrv.createAlarms(alarmDataList));
            result.setTracer(tracer.end());
            return result;
        }
    }
}
