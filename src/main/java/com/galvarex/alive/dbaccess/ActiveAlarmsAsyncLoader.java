/*
 * Loads every active alarm for the cached resources from the alarm service in one call, turns each
 * one into an event and files it into in-memory indexes that the getters read after loading.
 * doLoad runs loadActiveAlarms. Each AlarmData is first converted by its symptom classification
 * pair or its event type. It is then filed by event type: VALUE by metric id, PROPERTYVALUE by
 * resource and metric key, COMPOSITEVALUE and POPULATIONVALUE by resource, COMPARISONVALUE by
 * resource and symptom definition, and all other types by resource. For local value-type events,
 * lookForDuplicateAlarms keeps one event per event class (and, where required, per symptom
 * definition), and the discarded one is queued for cancellation in batches. activeAlarms maps each
 * kept alarm ID to its event for getAlarm.
 */
package com.galvarex.alive.dbaccess;

import com.galvarex.alive.availability.NoDataReceivingEventsHandler;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.sharding.AlarmCancelInfo;
import com.vmware.statsplatform.persistence.symptom.SymptomTypeData;
import com.vmware.vcops.common.violation.MetricViolation;
import com.vmware.vcops.common.violation.Violation;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

/**
 * Implements load active alarms into cache
 * 
 */
public class ActiveAlarmsAsyncLoader extends CacheAsyncLoaderBase {
    private static final Logger logger = Logger.getLogger(ActiveAlarmsAsyncLoader.class);
    /**
     * Number of cancel requests gathered before a list is handed to CancelAlarmExecutor; the final
     * partial list is submitted after the loop.
     */
    private static int MAX_CANCEL_BATCH_SIZE = 1000;

    // active alarms by resource ID that are not value type events (faults, notifications, messages)
    private final Map<Integer, Set<EventBase>> alarmsByResource = new HashMap<Integer, Set<EventBase>>();
    /**
     * COMPOSITEVALUE events per resource; duplicates are matched on event class plus symptom
     * definition id.
     */
    private final Map<Integer, Set<ValueEvent>> compositeAlarmsByResource = new HashMap<Integer, Set<ValueEvent>>();
    /**
     * POPULATIONVALUE events per resource, matched on event class and symptom definition id as for
     * composites.
     */
    private final Map<Integer, Set<ValueEvent>> populationAlarmsByResource = new HashMap<Integer, Set<ValueEvent>>();
    /**
     * COMPARISONVALUE events per resource, split again by symptom definition id, so each inner set
     * only holds one definition's events.
     */
    private final Map<Integer, Map<String, Set<ValueEvent>>> comparisonSymptomAlarmsByResource = new HashMap<Integer, Map<String, Set<ValueEvent>>>();
    
    // active alarms for collected metric
    private final Map<Long , Set<ValueEvent>> alarmsByMetricId = new HashMap<Long , Set<ValueEvent>>();
    
    // active property alarms
    private final Map<Integer, Map<MetricKey, Set<ValueEvent>>> propertyAlarmsByName = new HashMap<Integer, Map<MetricKey, Set<ValueEvent>>>();

    // active alarms by id
    private final Map<XDBDocumentID, EventBase> activeAlarms = new HashMap<XDBDocumentID, EventBase>();

    public ActiveAlarmsAsyncLoader(Map<Integer, AnalyticsFastLoaderCache.ResourceInfo> resourceInfos, ExecutorService executorService) {
        super(resourceInfos, executorService);
    }

    // TODO implement lazy loading
    @Override
    protected void doLoad() {
        loadActiveAlarms();
    }

    /**
     * load active alarms
     */
    private void loadActiveAlarms()
    {
        // With no resources there is nothing to query, and every index stays empty.
        if (resourceInfos.isEmpty())
            return; // nothing to do

        logger.info("loadActiveAlarms started");
        IAlarmDataService alarmSvc = AnalyticsMain.analytics.getAlarmShardingClient();
        List<AlarmCancelInfo> alarmsToCancel = new ArrayList<>();

        long time = System.currentTimeMillis();
        // The key set is copied into a new set so the service call and the membership assert work
        // on a separate set from the shared resourceInfos map.
        Set<Integer> resourceIds = new HashSet<>(resourceInfos.keySet());
        List<AlarmData> allActiveAlarms = alarmSvc.getAllActiveAlarms(resourceIds, null);
        logger.debug("loadActiveAlarms:getAllActiveAlarms took " + (System.currentTimeMillis() - time) + " ms, count = " + allActiveAlarms.size());
        assert(allActiveAlarms != null);

        time = System.currentTimeMillis();
        for (AlarmData alarmData : allActiveAlarms)
        {
            try{
                // The internal resource id is the key for every per-resource index below.
                Integer resourceId = alarmData.getResourceId().getInternalId();
                assert(resourceIds.contains(resourceId));
                
                CommonConstants.EventTypes eventType = alarmData.getType();
                
                // Both codes stay null when the alarm has no symptom type, and in that case the
                // fault and notification branches are skipped.
                Integer classification = null;
                Integer subClassification = null;
                SymptomTypeData symptomTypeData = alarmData.getSymptomType();
                if (symptomTypeData != null) {
                    classification = symptomTypeData.getClassification();
                    subClassification = symptomTypeData.getSubClassification();
                }
                
                EventBase event = null;
                
                // classification/subclassification codes of fault and notification alarms
                if (classification != null && subClassification != null && (classification.intValue() == 12) && (subClassification.intValue() == 5))
                {
                    // The pair (12, 5) goes to the fault converter and (11, 5) to the notification
                    // converter. Only when neither pair matches does the event type choose between
                    // the value and message converters.
                    event = AlarmDistributorServer.faultEventFromAlarm(alarmData);
                }
                else if (classification != null && subClassification != null && (classification.intValue() == 11) && (subClassification.intValue() == 5))
                {
                    event = AlarmDistributorServer.notificationEventFromAlarm(alarmData);
                }
                else
                {
                    // Each of the five value-style types is built by valueEventFromAlarm, and the
                    // filing step below relies on this when it casts to ValueEvent.
                    if ((eventType != null && eventType == CommonConstants.EventTypes.VALUE) || // TODO find a better way to detect that an event is a ValueEvent or PropertyEvent
                        eventType == CommonConstants.EventTypes.PROPERTYVALUE ||
                        eventType == CommonConstants.EventTypes.COMPOSITEVALUE ||
                        eventType == CommonConstants.EventTypes.POPULATIONVALUE ||
                        eventType == CommonConstants.EventTypes.COMPARISONVALUE)
                    {
                        // this is an instance of either PropertyEvent, ValueEvent or COMPOSITEVALUE
                        event = AlarmDistributorServer.valueEventFromAlarm(alarmData);
                    }
                    else
                    {
                        event = AlarmDistributorServer.messageEventFromAlarm(alarmData);
                        NoDataReceivingEventsHandler noDataReceivingEventsHandler = AnalyticsEngine.getNoDataReceivingEventsHandler();
                        // Only message events with class 3 and subclass 9 reach the no-data
                        // handler. The message text then decides whether the event is recorded
                        // against the adapter instance or used to set a count of down resources.
                        if (event != null && event.getEventClass() == 3
                                && event.getEventSubclass() == 9) {
                            String eventMsgInfo = event.getMessageInfo();
                            if (eventMsgInfo != null) {
                                if (eventMsgInfo.contains("Not receiving data from adapter instance")) {
                                    noDataReceivingEventsHandler.processNoDataReceivingResourceId(event, true);
                                } else if (eventMsgInfo.contains(" resource(s) do not receive data from this adapter resource")) {
                                    noDataReceivingEventsHandler.setNumberOfDownResource(event.getResId(), eventMsgInfo);
                                }
                            }
                        }
                    }
                }
                
                // Stays null when the alarm has no competing entry. Otherwise it holds whichever
                // of the old and new event must be cancelled.
                ValueEvent removeFromActiveAlarms = null;

                // Filing is chosen by event type only, so a fault or notification whose type is
                // one of the value types would still be cast and filed as a ValueEvent here.
                if ((eventType == CommonConstants.EventTypes.VALUE) ||
                    (eventType == CommonConstants.EventTypes.PROPERTYVALUE)) // TODO find a better way to sort them
                {
                    Violation violation = alarmData.getViolation();
                    assert(violation instanceof MetricViolation);
                    // VALUE alarms are keyed by a metric id combined from resource id and metric
                    // key id; getValueEventsForMetricId uses the same conversion, so the keys
                    // match.
                    if (eventType == CommonConstants.EventTypes.VALUE) {
                        int attrKeyId = ((MetricViolation) violation).getMetricKeyId();
                        Long metricid = CommonUtils.convertToMetricId(resourceId, attrKeyId);
                        Set<ValueEvent> eventList = alarmsByMetricId.get(metricid);
                        if (eventList == null) {
                            eventList = new HashSet<ValueEvent>();
                            alarmsByMetricId.put(metricid, eventList);
                        }
                        removeFromActiveAlarms = lookForDuplicateAlarms(eventList, (ValueEvent)event, false);
                    } else {
                        // Property alarms use two levels, resource then MetricKey, and each level
                        // is created on first use.
                        Map<MetricKey, Set<ValueEvent>> propertyAlarms = propertyAlarmsByName.get(resourceId);
                        if(propertyAlarms == null) {
                            propertyAlarms = new HashMap<MetricKey, Set<ValueEvent>>();
                            propertyAlarmsByName.put(resourceId, propertyAlarms);
                        }
                        MetricKey propMetricKey = ((MetricViolation) violation).getMetricKey();
                        Set<ValueEvent> eventList = propertyAlarms.get(propMetricKey);
                        if (eventList == null) {
                            eventList = new HashSet<ValueEvent>();
                            propertyAlarms.put(propMetricKey, eventList);
                        }
                        removeFromActiveAlarms = lookForDuplicateAlarms(eventList, (ValueEvent) event, false);
                    }
                } else if (eventType == CommonConstants.EventTypes.COMPOSITEVALUE) {
                    Set<ValueEvent> eventList = compositeAlarmsByResource.get(resourceId);
                    if (eventList == null) {
                        eventList = new HashSet<ValueEvent>();
                        compositeAlarmsByResource.put(resourceId, eventList);
                    }
                    // Passing true makes two composite events count as duplicates only if their
                    // symptom definition ids also match; VALUE and PROPERTYVALUE pass false and
                    // match on event class alone.
                    removeFromActiveAlarms = lookForDuplicateAlarms(eventList, (ValueEvent)event, true);
                } else if (eventType == CommonConstants.EventTypes.POPULATIONVALUE) {
                    Set<ValueEvent> eventList = populationAlarmsByResource.get(resourceId);
                    if (eventList == null) {
                        eventList = new HashSet<ValueEvent>();
                        populationAlarmsByResource.put(resourceId, eventList);
                    }
                    removeFromActiveAlarms = lookForDuplicateAlarms(eventList, (ValueEvent)event, true);
                } else if (eventType == CommonConstants.EventTypes.COMPARISONVALUE) {
                    Map<String, Set<ValueEvent>> eventMap = comparisonSymptomAlarmsByResource.get(resourceId);
                    if (eventMap == null) {
                        eventMap = new HashMap<String, Set<ValueEvent>>();
                        comparisonSymptomAlarmsByResource.put(resourceId, eventMap);
                    }
                    // Comparison events are grouped per symptom definition, and the duplicate
                    // check again requires a matching definition id inside that group.
                    Set<ValueEvent> eventList = eventMap.get(event.getSymptomDefinitionId());
                    if (eventList == null) {
                        eventList = new HashSet<ValueEvent>();
                        eventMap.put(event.getSymptomDefinitionId(), eventList);
                    }
                    removeFromActiveAlarms = lookForDuplicateAlarms(eventList, (ValueEvent)event, true);
                } else {
                    // Non-value events are never deduplicated: each one is added to the resource's
                    // set and to activeAlarms.
                    Set<EventBase> eventList = alarmsByResource.get(resourceId);
                    if (eventList == null) {
                        eventList = new HashSet<EventBase>();
                        alarmsByResource.put(resourceId, eventList);
                    }
                    eventList.add(event);
                }
                
                // No competitor was found, so the new event is simply indexed by its alarm ID.
                if (removeFromActiveAlarms == null)
                {
                    activeAlarms.put(event.getxAlarmID(), event);
                }
                else 
                {
                	//Event are not same including date,
                	if(!event.equals(removeFromActiveAlarms)) {
                		// Reached only when the older existing event lost. Its ID is dropped and
                		// the newer event takes its place. When the new event itself lost, the two
                		// are the same object and activeAlarms keeps the existing entry.
                		activeAlarms.remove(removeFromActiveAlarms.getxAlarmID());
                		activeAlarms.put(event.getxAlarmID(), event);
                	}
                	
                    // The losing event, old or new, is sent for cancellation by resource, alarm
                    // UUID and notification message.
                    AlarmCancelInfo info = new AlarmCancelInfo(removeFromActiveAlarms.getResId(), 
                            removeFromActiveAlarms.getxAlarmID().getUUID(), removeFromActiveAlarms.getNotificationMessage());
                    alarmsToCancel.add(info);
                }
                
                // At exactly MAX_CANCEL_BATCH_SIZE entries the list is submitted and a fresh one
                // is started, so a submitted list is never added to again. With 2500 cancels, two
                // batches of 1000 go here and 500 go after the loop.
                if(alarmsToCancel.size() == MAX_CANCEL_BATCH_SIZE) {
                    CancelAlarmExecutor.getInstance().submit(alarmsToCancel);
                    alarmsToCancel = new ArrayList<AlarmCancelInfo>();
                }
            }
            catch(Exception e)
            {
                // Any failure while converting or filing one alarm is logged with its ids, and the
                // loop moves on to the next alarm.
                logger.warn("Unable to load, Skipping alarm:" + alarmData.getId().getUUID() + 
                        " for resource:" + alarmData.getResourceId().getInternalId() + 
                        " symptomData:" + alarmData.getSymptomId().getUUID() + " symptomDef:" +
                        alarmData.getSymptomDefinitionId() , e);
            }
        }
        
        logger.debug("loadActiveAlarms:alarmsLoop took " + (System.currentTimeMillis() - time) + " ms.");
        // Submits whatever is left after the last full batch; an empty remainder is not submitted.
        if(alarmsToCancel != null && !alarmsToCancel.isEmpty()) {
            time = System.currentTimeMillis();
            CancelAlarmExecutor.getInstance().submit(alarmsToCancel);
            logger.debug("loadActiveAlarms:CancelAlarmExecutor took " + (System.currentTimeMillis() - time) + 
                        " ms for " + alarmsToCancel.size() + " alarms.");
        }
        logger.info("loadActiveAlarms finished");
    }

    /** Determines if there is an existing active alarm that needs to be replaced with the new alarm.
     * 
     * @param eventList - current active alarms
     * @param event - new event
     * @param checkSDef - true if symptom definition id must be taken into consideration
     * @return - the existing active alarm that needs to be replaced
     */
    private ValueEvent lookForDuplicateAlarms(Set<ValueEvent> eventList, ValueEvent event, boolean checkSDef)
    {
        // Stays null when the event was simply added; a non-null result is always the event that
        // loses.
        ValueEvent removeFromActiveAlarms = null;

        // Only local events are deduplicated; non-local events are always added, so the same set
        // can hold several of them.
        if (event.isLocal())
        {
            int eventclass = event.getEventClass();
            // Only the first matching entry counts. For local events, this method leaves at most
            // one entry per event class (and per symptom definition when checkSDef is true) in the
            // set.
            for(ValueEvent existing:eventList) {
                if (eventclass == existing.getEventClass() && (!checkSDef || event.getSymptomDefinitionId().equals(existing.getSymptomDefinitionId())))
                {
                    // cancel the older one
                    if(existing.getStartDate() < event.getStartDate()) {
                        // The existing event starts strictly earlier, so it is replaced. For
                        // example, existing start 1000 and new start 2000 removes the existing
                        // event and returns it for cancellation. Changing the set inside the loop
                        // is safe only because the break follows at once.
                        removeFromActiveAlarms = existing;
                        eventList.remove(removeFromActiveAlarms);
                        eventList.add(event);
                    } else {
                        // When the existing event starts at the same time or later, the set is
                        // left as it is and the new event is returned as the loser. With both
                        // starting at 1000, the new one is cancelled.
                        removeFromActiveAlarms = event;
                    }
                    break;
                }
            }

            // Nothing matched, so the event is a new entry and is added to the set.
            if (removeFromActiveAlarms == null) { // new event
                eventList.add(event);
            }
        }
        else
        {
            eventList.add(event);
        }
        
        return removeFromActiveAlarms;
    }
    
    /**
     * Returns the first local event of the requested class under this resource and metric key, in
     * hash-set order, or null when the resource, the key or a match is absent.
     */
    public ValueEvent getPropertyValueEvent(int resourceId, MetricKey propMetricKey, int eventClass) {
        assertCacheLoaded();
        ValueEvent retVal = null;
        Map<MetricKey, Set<ValueEvent>> propertyAlarms = propertyAlarmsByName.get(resourceId);
        if (propertyAlarms == null) // no alarms for this resource
            return retVal;
 
        Collection<ValueEvent> events = propertyAlarms.get(propMetricKey);
        if (events != null) {
            for(ValueEvent event:events) {
                if ((event.isLocal()) && (event.getEventClass() == eventClass)) {
                    retVal = event;
                    break;
                }
            }
        }
        return retVal;
    }
    
    /**
     * Returns the loader's own map, not a copy, or null when the resource has no property alarms.
     */
    public Map<MetricKey, Set<ValueEvent>> getAllPropertyValueEvents(int resourceId) {
        assertCacheLoaded();
        return propertyAlarmsByName.get(resourceId);
    }

    /** Returns cached active VALUE events for the given metric.
     *  
     * @param resourceId - the resource ID
     * @param attrKeyId - the attribute key ID
     * @return - collection of events
     */
    public Collection<ValueEvent> getValueEventsForMetricId(int resourceId, int attrKeyId) {
        assertCacheLoaded();
        // Uses the same metric id conversion as loading, and returns null when the metric has no
        // active VALUE alarms.
        return alarmsByMetricId.get(CommonUtils.convertToMetricId(resourceId, attrKeyId));
    }
    
    /** Return COMPOSITEVALUE events for the given resource
     * 
     * @param resourceId - the resource ID
     * @return - collection of events
     */
    public Collection<ValueEvent> getCompositeValueEventsForResource(int resourceId) {
        assertCacheLoaded();
        return compositeAlarmsByResource.get(resourceId);
    }
    
    /** Return POPULATIONVALUE events for the given resource
     * 
     * @param resourceId - the resource ID
     * @return - collection of events
     */
    public Collection<ValueEvent> getPopulationValueEventsForResource(int resourceId) {
        assertCacheLoaded();
        return populationAlarmsByResource.get(resourceId);
    }
    
    /** Return COMPARISONVALUE events for the given resource, grouped by symptom definition id
     * 
     * @param resourceId - the resource ID
     * @return - map of events
     */
    public Map<String, Set<ValueEvent>> getComparisonSymptomAlarmsByResource(int resourceId) {
        assertCacheLoaded();
        return comparisonSymptomAlarmsByResource.get(resourceId);
    }

    /** Returns cached active alarms for the given resource that are not value type events
     * (FAULT, NOTIFICATION and message events).
     * @param resourceId - the ID of the resource
     * @return - the collection of events
     */
    public Collection<EventBase> getEventsForResource(Integer resourceId) {
        assertCacheLoaded();
        return alarmsByResource.get(resourceId);
    }

    /** Returns cached active alarm by its alarm ID
     * 
     * @param alarmId The ID of the alarm
     * @return the alarm
     */
    public EventBase getAlarm(XDBDocumentID alarmId) {
        assertCacheLoaded();
        // Only kept alarms are present here: the losers of duplicate checks were removed, or never
        // added, during load.
        return activeAlarms.get(alarmId);
    }
}
