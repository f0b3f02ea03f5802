/*
 * Indexes a resource's event symptom conditions by event type and subtype, then matches events
 * against them so each event carries one chosen symptom definition id before it is saved, updated
 * or re-checked through the alarm distributor. preloadThresholdsAndAlarm runs first. It builds the
 * condition map and id set from the fast loader cache, then re-applies symptoms to the resource's
 * active external alarms. The static saveEvent and updateEvent find the resource's manager, run
 * the same matching, and pass the event to the distributor overload for its concrete type. Both
 * index fields stay null until loading finds conditions, and matching treats null as no match.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.FaultEvent;
import com.galvarex.alive.common.dataobject.events.NotificationEvent;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.dbaccess.AlarmDistributorServer;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionLocalCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionInfo;
import com.vmware.vcops.platform.api.model.symptomdefinition.Condition;
import com.vmware.vcops.platform.api.model.symptomdefinition.EventCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.FaultCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.MessageEventCondition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * This class is used similarly as {@link ThresholdManager} . It is used to
 * encapsulate the functionality to deal with individual alarms (events) within
 * the scope of a resource.
 *
 */
public class EventAlarmManager implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final Logger logger = Logger.getLogger(EventAlarmManager.class);

    /**
     * Id of the resource this manager serves; it selects the policy and symptom conditions and
     * appears in log messages.
     */
    private int resourceId;

    // The event conditions of a resource are indexed by <type, subtype>;
    // the symptom definition ids are kept in a separate set.
    // Both are stored here without any synchronization.

    // (type, subtype)--> (list of symptom conditions)
    Map<EventTypeSubType, List<SymptomConditionInfo>> eventConditions = null;

    // Set of all event symptom definition ids for the resource
    Set<String> allSymptomDefIds = null;

    /**
     * Both index fields start null, so the manager matches nothing until preloadThresholdsAndAlarm
     * loads conditions.
     */
    protected EventAlarmManager(int resId) {
        this.resourceId = resId;
    }

    /**
     * Goes through the active external alarms of the resource and updates
     * an alarm whose symptom definition id differs.
     *
     * @throws Exception
     * @param resourceCache the resource cache holding the active alarms
     * @return true if the resource has active alarms
     */
    public boolean preloadActiveAlarm(ResourceCache resourceCache) throws Exception {
        Collection<EventBase> alarms = resourceCache.getExternalEvents();

        // Becomes true as soon as one external alarm exists, whether or not its symptom id
        // changes.
        boolean retVal = false;
        for (EventBase event : alarms) {
            retVal = true;
            if (logger.isDebugEnabled()) {
                logger.debug("Active alarm present for resource:" + resourceId + " eventClass: " + event.getEventClass()
                        + " eventSubClass" + event.getEventSubclass());
            }

            // The id is read before and after matching because matching writes the chosen id onto
            // the event itself, null when conditions exist but none is satisfied. Only a changed
            // id is pushed to the distributor, so unchanged alarms cause no update call.
            String eventSDefId = event.getSymptomDefinitionId();
            applyEventSymptoms(event);
            String newEventSDefId = event.getSymptomDefinitionId();
            if (!Objects.equals(eventSDefId, newEventSDefId)) {
                AlarmDistributorServer.getInstance().updateAlarm(event);
            }
        }
        return retVal;
    }

    /**
     * Gives callers an empty set while nothing is loaded, so they need no null check; once loaded,
     * the field itself is returned.
     */
    Set<String> getAllSymptomDefIds() {
        if (allSymptomDefIds == null) {
            return Collections.emptySet();
        }
        return allSymptomDefIds;

    }

    /**
     * Entry point shared by the preload and the static save and update paths; the effect they rely
     * on is the symptom id written onto the event.
     */
    Set<String> applyEventSymptoms(EventBase event) {
        Set<String> satisfiedSymptoms = checkEventSymptoms(event);
        return satisfiedSymptoms;
    }

    /**
     * Collects every satisfied symptom id into the returned set, but writes only one onto the
     * event: the highest severity level, with ties going to the lower String hashCode. It returns
     * an empty set without touching the event when no index exists or no conditions are stored for
     * the event's key.
     */
    private Set<String> checkEventSymptoms(EventBase event) {

        if (eventConditions == null) {
            return Collections.emptySet();
        }

        // The key must be built the same way initializeEventAlarmConditions builds it from a
        // condition's type and subtype; EventTypeSubType compares by value, so a freshly built key
        // finds the stored list.
        EventTypeSubType eKey = new EventTypeSubType(event.getEventClass(),
                event.getEventSubclass());
        List<SymptomConditionInfo> eventSymptomConditions = eventConditions
                .get(eKey);

        if (eventSymptomConditions == null || eventSymptomConditions.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> satisfiedSymptoms = new HashSet<String>();

        // Placeholder only: the first satisfied condition overwrites it, because symptomForEvent
        // starts null.
        int maxSatisfiedSDefSeverity = event.getCriticality();
        String symptomForEvent = null;

        // check each event symptom condition
        for (SymptomConditionInfo eventCondition : eventSymptomConditions) {
            // Drives the severity selection after the switch; the continue statements in the fault
            // and metric branches skip that selection entirely for the current condition.
            boolean satisfied = false;

            Condition condition = eventCondition.getCondition();

            switch (condition.getType()) {
            case CONDITION_MSG_EVENT:
                // Message conditions apply to any event class. For the regex operators
                // String.matches is used, so the whole message must match the pattern, not just a
                // part of it.
                String eventMsg = event.getMessageInfo();
                MessageEventCondition msgEventCond = (MessageEventCondition) condition;
                String sympMsg = msgEventCond.getEventMsg();

                switch (msgEventCond.getOperator()) {
                case 19: // contains, ignoring case
                    if (eventMsg.toLowerCase().contains(sympMsg.toLowerCase())) {
                        satisfiedSymptoms.add(eventCondition.getSymptomDefId());
                        satisfied = true;
                    }
                    break;
                case 20: // equals, ignoring case
                    if(eventMsg.toLowerCase().equals(sympMsg.toLowerCase())){
                        satisfiedSymptoms.add(eventCondition.getSymptomDefId());
                        satisfied = true;
                    }
                    break;
                case 23: // matches regex
                    if (eventMsg.matches(sympMsg)) {
                        satisfiedSymptoms.add(eventCondition.getSymptomDefId());
                        satisfied = true;
                    }
                    break;
                case 24: // does not match regex
                    if (!eventMsg.matches(sympMsg)) {
                        satisfiedSymptoms.add(eventCondition.getSymptomDefId());
                        satisfied = true;
                    }
                    break;
                // An unknown operator leaves this condition unsatisfied; the remaining conditions
                // are still checked.
                default:
                    logger.error("Invalid Message operator");
                    break;
                }
                break;

            case CONDITION_FAULT:
                // Fault conditions can only be satisfied by a FaultEvent; any other event logs and
                // moves on to the next condition.
                if (!(event instanceof FaultEvent)) {
                    logger.error("No fault key and class in the event. Need a fault event to apply fault event condition:"
                            + eventCondition.getSymptomDefId());
                    continue;
                }

                FaultEvent fEvent = (FaultEvent) event;
                FaultCondition fcondition = (FaultCondition) condition;
                String conditionFaultKey = fcondition.getFaultKey();
                Set<String> conditionFaultEvents = fcondition.getFaultEvents();

                if (conditionFaultKey == null) {
                    logger.error("Fault condition not applied as fault key: "
                            + conditionFaultKey + " is null. symptomId:"+eventCondition.getSymptomDefId());
                    continue;
                }

                // The fault state and the condition's fault key are compared ignoring case. A null
                // or empty fault event set accepts any fault class; otherwise the event's fault
                // class must be in the set, compared exactly.
                if (fEvent.getFaultState().toLowerCase().equals(
                        conditionFaultKey.toLowerCase())) {
                    if (conditionFaultEvents == null
                            || conditionFaultEvents.isEmpty()) {
                        satisfiedSymptoms.add(eventCondition.getSymptomDefId());
                        satisfied = true;
                    } else {
                        if (conditionFaultEvents.contains(fEvent.getFaultClass())) {
                            satisfiedSymptoms.add(eventCondition.getSymptomDefId());
                            satisfied = true;
                        }
                    }
                }
                break;

            case CONDITION_METRIC_EVENT:
                // Metric conditions need a ValueEvent that carries a metric key; otherwise the
                // condition is logged and skipped.
                if (!(event instanceof ValueEvent)) {
                    logger.error("No metric name in the event. Need a value event to apply metric event condition:"
                            + eventCondition.getSymptomDefId());
                    continue;
                }

                ValueEvent vEvent = (ValueEvent) event;
                MetricKey eventMetricKey = vEvent.getMetricKey();
                if (eventMetricKey == null) {
                    logger.error("Event does not have metric name. Can't check the metric event condition"
                            + eventCondition.getSymptomDefId());
                    continue;
                }

                // A condition without a metric key accepts any metric; otherwise the two MetricKey
                // values must be equal.
                MetricKey conditionMetric = condition.getKey();
                if (conditionMetric == null
                        || eventMetricKey.equals(conditionMetric)) {
                    satisfiedSymptoms.add(eventCondition.getSymptomDefId());
                    satisfied = true;
                }
                break;

            // Unrecognised condition types leave the condition unsatisfied.
            default:
                logger.error("Invalid event condition type");
                break;
            }

            if (satisfied) {
                // The selection below keeps the largest integer level among the satisfied
                // conditions.
                int symptomDefSeverity = eventCondition.getSeverity()
                        .getLevel();

                // Read before the NONE-to-INFO rewrite below, so an AUTO symptom in this same
                // iteration takes the event's original level.
                int eventSeverity = event.getCriticality();

                // There is no match for NONE criticality in AlertCriticalityEnum,
                // assuming it is the lowest severity -- INFO.
                if (eventSeverity == EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_NONE.getLevel()) {
                    logger.warn("The event has NONE severity, changing it to INFO. eventMsg:"
                            + event.getMessageInfo() + " , resourceId:" + event.getResId());
                    event.setCriticality(EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO.getLevel());
                }

                // If symptom definition has AUTO, use the criticality of the
                // event and apply the symptom
                if (symptomDefSeverity == EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_AUTO
                        .getLevel()) {
                    symptomDefSeverity = eventSeverity;
                }

                String symptomId = eventCondition.getSymptomDefId();

                // Example with levels: A satisfied at 3 is chosen first; B at 5 replaces it; C at
                // 5 ties with B, and whichever id has the smaller hashCode is kept. Because ties
                // are settled by hashCode, the result does not depend on the order of the list.
                if (symptomForEvent == null) {
                    maxSatisfiedSDefSeverity = symptomDefSeverity;
                    symptomForEvent = eventCondition.getSymptomDefId();
                } else if (symptomDefSeverity < maxSatisfiedSDefSeverity) {
                    // A lower level is ignored; the continue ends the iteration since nothing
                    // follows it.
                    continue;
                } else if (symptomDefSeverity == maxSatisfiedSDefSeverity) {
                    // If the severities have the same integral value,
                    // select deterministically the one that has the lower
                    // hash code of symptom id.
                    if (symptomForEvent.hashCode() > symptomId.hashCode()) {
                        symptomForEvent = symptomId;
                    }
                    continue;
                } else {
                    maxSatisfiedSDefSeverity = symptomDefSeverity;
                    symptomForEvent = eventCondition.getSymptomDefId();
                }
            }
        }

        // apply the max satisfied symptom to the event
        event.setSymptomDefinitionId(symptomForEvent);
        // The returned set holds every satisfied id, including ones not chosen for the event;
        // duplicate ids collapse in the HashSet.
        return satisfiedSymptoms;
    }

    /**
     * Loads event alarm thresholds and active alarms.
     *
     * @param cache = the fast loader cache
     * @param resourceCache = the resource cache
     * @return boolean, true if the resource had alarms loaded else false.
     */
    public boolean preloadThresholdsAndAlarm(AnalyticsFastLoaderCache cache, ResourceCache resourceCache) {
        // The results of both steps are ORed, giving true if conditions were loaded or active
        // alarms exist. Any exception is caught and logged, and whatever value was reached before
        // the failure is returned.
        boolean retVal = false;

        try {
            // Conditions must be loaded before the active alarms are processed, because matching
            // reads eventConditions.
            retVal |= initializeEventAlarmConditions(cache, resourceCache);
            if (retVal) {
                logger
                        .debug("Initialized event alarm conditions in event manager of resource: "
                                + resourceId);
            }
            retVal |= preloadActiveAlarm(resourceCache);
            if (retVal) {
                logger.debug("Loaded active alarms in event manager of resource: "
                                + resourceId);
            }
        } catch (Exception e) {
            logger.error(
                    "Unable to load thresholds and alarms in event manager for resource "
                            + resourceId + ". Message: " + e.getMessage(), e);
        }
        return retVal;
    }

    /**
     * Method to initialize the event alarm conditions related data-structures
     * from the fastloader cache.
     *
     * @param cache
     *            : the fast loader cache
     * @param resourceCache
     *            : the resource cache
     */
    private boolean initializeEventAlarmConditions(AnalyticsFastLoaderCache cache,
            ResourceCache resourceCache) {

        // With no event conditions for the resource this returns false and leaves both existing
        // fields as they were; otherwise both are replaced by fresh collections.
        Collection<SymptomConditionInfo> symptomConditions = getEventConditionsFromCache(
                cache, resourceId, resourceCache);
        if (symptomConditions == null || symptomConditions.isEmpty()) {
            return false;
        }

        // The policy id selects the policy-specific version of each condition from the local
        // condition cache.
        UUID policyId = AlertSymptomAssignmentPartitionedCache.getInstance()
                .getPolicyIdForResourceFromCache(resourceId);

        eventConditions = new HashMap<EventTypeSubType, List<SymptomConditionInfo>>();
        allSymptomDefIds = new HashSet<String>();

        for (SymptomConditionInfo symptomCondition : symptomConditions) {

            Condition condition = symptomCondition.getCondition();

            // Create index on symptom def Id; currently just used for getters
            allSymptomDefIds.add(symptomCondition.getSymptomDefId());

            // Every condition gathered from the definitions' event conditions is expected to be an
            // EventCondition so that type and subtype can form the key.
            EventCondition eCondition = (EventCondition) condition;
            EventTypeSubType eKey = new EventTypeSubType(eCondition
                    .getEventType(), eCondition.getEventSubType());
            List<SymptomConditionInfo> eventSymptomConditions = eventConditions
                    .get(eKey);
            // The list is stored before the cache lookup, so a key may map to an empty list when
            // the lookup fails; matching treats an empty list the same as a missing key.
            if (eventSymptomConditions == null) {
                eventSymptomConditions = new ArrayList<SymptomConditionInfo>();
                eventConditions.put(eKey, eventSymptomConditions);
            }

            // The stored object is the local cache's instance for this symptom id and policy, not
            // the condition taken from the definition.
            SymptomConditionInfo conditionFromCache = SymptomConditionLocalCache
                    .getInstance().getSymptomCondition(
                            symptomCondition.getSymptomDefId(), policyId);

            // The condition is skipped if the one from the cache is null.
            if (conditionFromCache == null) {
                logger.error("Condition not applied: condition from local condition cache is null. resourceId:"+ resourceId
                        + " symptomId:"+symptomCondition.getSymptomDefId()+ " policyId:"+ policyId);
                continue;
            }

            // Use the condition from the SymptomConditionLocalCache
            eventSymptomConditions.add(conditionFromCache);
        }

        // Returns true even when every cache lookup failed and no list received an entry.
        return true;
    }

    /**
     * Returns the event conditions for a given resource.
     *
     * @param resourceId = the resource id.
     * @return Collection <SymptomConditionInfo> = the list of all event
     *         related symptom conditions.
     */
    private Collection<SymptomConditionInfo> getEventConditionsFromCache(
            AnalyticsFastLoaderCache cache, int resourceId, ResourceCache resourceCache) {
        // Uses the symptom definitions that ThresholdManager resolves for the resource. A null
        // result yields null and an empty one an empty list, and either makes initialization
        // return false.
        ArrayList<SymptomDefinitionInfo> symptomInfos = ThresholdManager
                .getSymptomInfos(cache, resourceCache);
        Collection<SymptomConditionInfo> eventConditions = null;

        if (symptomInfos != null) {
            eventConditions = new ArrayList<SymptomConditionInfo>();
            for (int index = 0; index < symptomInfos.size(); index++) {
                SymptomDefinitionInfo symptomInfo = symptomInfos.get(index);
                // The event conditions of each definition are appended in definition order, which
                // sets the order in which matching visits them.
                eventConditions.addAll(symptomInfo.getEventConditions());
            }
        }
        return eventConditions;
    }

    /**
     * Finds the resource cache when none is given and runs symptom matching so the event carries
     * its chosen symptom id. It then saves through the distributor overload for the event's type
     * and returns whether the distributor accepted it.
     */
    public static boolean saveEvent(EventBase event, ResourceCache resCache) {
        boolean savedAlarm = false;

        Set<String> satisfiedSymptoms = null;
        // Falls back to the local cache looked up by the event's resource id; if that is null or
        // has no manager, the event is saved without matching.
        if (resCache == null) {
            // Get local resource cache
            resCache = AnalyticsEngine.getLocalResourceCache(Integer
                    .valueOf(event.getResId()));
        }

        if (resCache != null && (resCache.eventAlarmManager != null)) {
            satisfiedSymptoms = resCache.eventAlarmManager
                    .applyEventSymptoms(event);
        }

        // Fault and notification events are saved directly. Any other type first needs attribute
        // id, origin type and attribute key from AnalyticsEngine, and without them nothing is
        // saved and false is returned.
        if (event instanceof FaultEvent) {
            if (AlarmDistributorServer.getInstance().saveAlarm((FaultEvent) event)) {
                savedAlarm = true;
            }
        } else if (event instanceof NotificationEvent) {
            if (
            		AlarmDistributorServer.getInstance().saveAlarm((NotificationEvent) event)) {
                savedAlarm = true;
            }
        } else {

            AnalyticsEngine.AttrIdOriginType attrIdOriginType = AnalyticsEngine
                    .getAttrIdOriginType(event, resCache);


            if (attrIdOriginType != null) {
                // A ValueEvent goes to its own overload; every other event type goes to the
                // generic one with the same attribute details.
                if (event instanceof ValueEvent) {
                    if (AlarmDistributorServer.getInstance().saveAlarm(
                            (ValueEvent) event, attrIdOriginType.attributeId,
                            attrIdOriginType.originType,
                            attrIdOriginType.rkAttrKey)) {
                        savedAlarm = true;
                    }
                } else {
                    if (AlarmDistributorServer.getInstance().saveAlarm(event,
                            attrIdOriginType.attributeId,
                            attrIdOriginType.originType,
                            attrIdOriginType.rkAttrKey)) {
                        savedAlarm = true;
                    }
                }
            } else {
                logger.error("attrIdOriginType is null, Alarm is not saved!");
            }
        }

        return savedAlarm;
    }

    /**
     * Cancels a single event.
     *
     * @param event the event to cancel
     * @param cancelTime the cancel time
     * @param resCache the resource cache
     * @return true if the alarm was cancelled
     */
    public static boolean cancelEvent(EventBase event, long cancelTime, ResourceCache resCache) {
        // Wraps the event in a singleton set so single and bulk cancellation share one path.
        return cancelEvents(Collections.singleton(event), cancelTime, resCache);
    }
    /**
     * Cancels the given events.
     *
     * @param events the events to cancel
     * @param cancelTime the cancel time
     * @param resCache the resource cache
     * @return true if the alarms were cancelled
     */
    public static boolean cancelEvents(Set<? extends EventBase> events, long cancelTime, ResourceCache resCache) {
        // Returns the distributor's cancelAlarms result directly.
        if (AlarmDistributorServer.getInstance().cancelAlarms(events, cancelTime)) {
            return true;
        }
        return false;
    }
    /**
     * Runs matching on both events, merges the new event into the old one, and persists the old
     * event through the overload for its type. It returns the distributor's result.
     */
    public static boolean updateEvent(EventBase oldEvent, EventBase newEvent) {
        boolean updatedAlarm = false;

        ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(Integer
                .valueOf(oldEvent.getResId()));

        if (resCache != null && (resCache.eventAlarmManager != null)) {
            // Apply event symptoms to both old and new events
            resCache.eventAlarmManager.applyEventSymptoms(oldEvent);
            resCache.eventAlarmManager.applyEventSymptoms(newEvent);
        }

        // Matching runs before the merge, so each event already carries its own symptom id when
        // the merge copies data into the old event.
        oldEvent.updateEvent(newEvent);

        if (oldEvent instanceof FaultEvent) {
            updatedAlarm = AlarmDistributorServer.getInstance().updateAlarm(
                    (FaultEvent) oldEvent);
        } else if (oldEvent instanceof NotificationEvent) {
            updatedAlarm = AlarmDistributorServer.getInstance().updateAlarm(
                    (NotificationEvent) oldEvent);
        } else {
            updatedAlarm = AlarmDistributorServer.getInstance().updateAlarm(
                    oldEvent);
        }

        return updatedAlarm;
    }

    /**
     * Value key holding two ints; equals and hashCode both use only these fields, so separately
     * built keys reach the same map entry. It is Serializable because the map is a field of a
     * Serializable manager.
     */
    private static class EventTypeSubType implements Serializable {
        private static final long serialVersionUID = 1L;

        private final int type;
        private final int subtype;

        EventTypeSubType(int type, int subtype) {
            this.type = type;
            this.subtype = subtype;
        }

        @Override
        public int hashCode() {
            // Fixed seeds give equal keys equal hash codes in every instance and process.
            return new HashCodeBuilder(57, 67).append(type).append(subtype)
                    .toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            if (obj instanceof EventTypeSubType) {
                EventTypeSubType other = (EventTypeSubType) obj;

                return (new EqualsBuilder().append(type, other.type).append(
                        subtype, other.subtype).isEquals());
            }
            return false;
        }
    }
}
