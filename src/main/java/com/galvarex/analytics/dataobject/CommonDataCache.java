/*
 * Holds one resource's alarm state for one metric: externally managed value events kept as they
 * arrive, and internally managed events wrapped in EventWrapper, both keyed by EventKey, plus a
 * last timestamp. The process methods route incoming value events. They ask EventAlarmManager to
 * save, update or cancel external ones and let EventWrapper drive internal ones, and each map
 * change ORs a bit into a transient status flag. Query methods copy matching events out while
 * holding the object's monitor. The flag feeds the GemFire Delta contract: hasDelta reports it,
 * toDelta writes it and the marked fields, and fromDelta reads those fields back in the same
 * order.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.availability.AlarmUtil;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.EventKey;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.analytics.symptomdef.EvaluationPlanLeaf;
import com.vmware.vcops.common.violation.MetricViolation;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.DataSerializer;
import org.apache.geode.Delta;
import org.apache.geode.InvalidDeltaException;
import org.apache.log4j.Logger;

/**
 * Java serialization carries the full object, while the Delta methods ship only the fields whose
 * bits are set in gemFireDeltaStatusFlag.
 */
public abstract class CommonDataCache implements Serializable, Delta
{


	private static final long serialVersionUID = -8234468068078184621L;

	/**
	 * Within this class it appears only in warning messages, where it identifies the resource
	 * whose event could not be processed.
	 */
	protected final int resourceId;
    private MetricKey metricKey;
    /**
     * Written only by fromDelta here. This class never sets flagNonFinalFieldsChd itself, so a
     * subclass that changes this value has to set that bit for the change to reach a delta.
     */
    protected long lastTimestamp;
    /**
     * Entries are created lazily and their state is advanced through EventWrapper.processEvent and
     * processNoEvent. A null map stands for no internal events.
     */
    protected HashMap<EventKey,EventWrapper> internalManagedEvents;
    /**
     * Stores the incoming ValueEvent itself as the value. Entries are added or removed only after
     * EventAlarmManager accepts the save or cancel, except in addEvent, which stores directly.
     */
    protected HashMap<EventKey,ValueEvent> externalManagedEvents;

    // Delta tracking: bits mark which fields changed since the last delta was taken.
    protected transient int gemFireDeltaStatusFlag = 0; // default: nothing modified
    /**
     * The flag field above is transient, so a copy made by Java serialization starts at 0. The
     * bits combine with OR: if both maps change, the flag becomes 0x1 | 0x2 = 3.
     */
    protected static final int flagInternalManagedEventsChd = 0x1; // bit#0
    protected static final int flagExternalManagedEventsChd = 0x1 << 1; // bit#1
    protected static final int flagNonFinalFieldsChd = 0x1 << 2; // bit#2
    private static final Logger logger = Logger.getLogger(CommonDataCache.class);


    /**
     * Both maps stay null until the first event arrives, which keeps caches with no alarms small.
     */
    public CommonDataCache(int resourceId, MetricKey metricKey) {
        this.resourceId = resourceId;
        this.metricKey = metricKey;
        this.lastTimestamp = 0;
        this.internalManagedEvents = null;
        this.externalManagedEvents = null;
    }

    /**
     * Replaces the deserialised #metricKey with its shared instance.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Must run first so that metricKey holds the deserialised value before it is swapped for
        // the shared instance.
        in.defaultReadObject();
        // use the shared #metricKey reference.
        this.metricKey = MetricKeyReferences.getMetricKey(this.metricKey);
    }

	/**
	 * Only bits 0 to 2 are ever set, so the flag is never negative and "> 0" means "any field
	 * changed".
	 */
	public boolean isModified()
    {
        return (this.gemFireDeltaStatusFlag > 0);
    }

    /**
     * This is the only place the flag returns to 0. toDelta does not clear it, so until this is
     * called, every later delta resends the same fields.
     */
    public void clearGemFireDeltaStatusFlag() {
        this.gemFireDeltaStatusFlag = 0;
    }


    public long getLastTimestamp() {
        // Reading under the monitor gives an atomic read of the long and makes writes done under
        // the same lock visible.
        synchronized (this) {
           return this.lastTimestamp;
        }
    }

    /**
     * Synchronized on the same monitor as the synchronized(this) blocks that call it, so the
     * reentrant call costs no extra lock contention.
     */
    protected synchronized void ensureInternalManagedEventMapExists() {
        if(internalManagedEvents == null) {
            internalManagedEvents = new HashMap<EventKey,EventWrapper>();
        }
    }

    protected synchronized void ensureExternalManagedEventMapExists() {
        if(externalManagedEvents == null) {
            externalManagedEvents = new HashMap<EventKey,ValueEvent>();
        }
    }


    /**
     * Four outcomes. For a new event with no cancel date, the event is saved and then stored. For
     * a cancel of an unknown event, nothing happens and the result is true. For a known event with
     * no cancel date, the manager updates it and its result is returned. For a known event with a
     * cancel date, the manager cancels it and the entry is removed. The result is false only when
     * the save or cancel fails or the update reports false.
     */
    public boolean processExternalValueEvent(ValueEvent valueEvent) {
        assert valueEvent!=null;
        synchronized (this) {
            this.ensureExternalManagedEventMapExists();
            assert this.externalManagedEvents!=null;
            // The lookup uses a fresh EventKey built from the incoming event, so a later event
            // with the same key finds the stored one even though it is a different object.
            EventBase existingEvent = this.externalManagedEvents.get(new EventKey(valueEvent));
            if(existingEvent==null) {
                // A cancel for an event that is not stored is dropped silently and still reports
                // success.
                if ( valueEvent.getCancelDate()==null) {
                    // The save comes before the put, so a failed save leaves no entry. The map
                    // created just above may stay allocated and empty.
                    if (!EventAlarmManager.saveEvent(valueEvent, null)) {
                        CommonDataCache.logger.warn("External value event not processed, resId: " + this.resourceId
                                + " msg: " + valueEvent.getNotificationMessage()
                                + " ---- EventAlarmManager.saveEvent failed");
                        return false;
                    }
                    this.externalManagedEvents.put(new EventKey(valueEvent), valueEvent);
                    this.gemFireDeltaStatusFlag |= flagExternalManagedEventsChd;
                } // else nothing to do cancel event is not present (anymore)
            } else {
                if ( valueEvent.getCancelDate()==null ) {
                    // The flag is set even when the update reports false, so the map is resent in
                    // the next delta either way.
                    boolean res = EventAlarmManager.updateEvent(existingEvent, valueEvent);
                    this.gemFireDeltaStatusFlag |= flagExternalManagedEventsChd;
                    return res;
                }

                // The cancel happens before the removal, so if the manager rejects it, the entry
                // stays and the event counts as active.
                if ( !EventAlarmManager.cancelEvent(existingEvent, valueEvent.getCancelDate(), null) ) {
                    CommonDataCache.logger.warn("External value event not processed, resId: " + this.resourceId
                            + " msg: " + valueEvent.getNotificationMessage()
                            + " ---- EventAlarmManager.cancelEvent failed");
                    return false;
                }
                this.externalManagedEvents.remove(new EventKey(valueEvent));
                // Going back to null keeps hasActiveAlarms and the delta payload consistent with
                // "no events", and ensureExternalManagedEventMapExists recreates the map on the
                // next event.
                if(this.externalManagedEvents.isEmpty()) {
                    this.externalManagedEvents = null;
                }
                this.gemFireDeltaStatusFlag |= flagExternalManagedEventsChd;
            }
            return true;
        }
    }

    /**
     * Creates a wrapper on first sight, then lets it handle either a raise (no cancel date) or a
     * clear at the cancel date, and returns the wrapper's verdict. Unlike the batch method, the
     * entry stays in the map whatever processNoEvent returns.
     */
    public boolean processInternalValueEvent(ValueEvent valueEvent) {
        assert valueEvent!=null;

        boolean result = true;
        synchronized (this) {
            this.ensureInternalManagedEventMapExists();
            assert this.internalManagedEvents!=null;
            EventWrapper eventWrapper = this.internalManagedEvents.get(new EventKey(valueEvent));
            if(eventWrapper==null) {
                eventWrapper = new EventWrapper(valueEvent);
                this.internalManagedEvents.put(new EventKey(valueEvent), eventWrapper);
                this.gemFireDeltaStatusFlag |= flagInternalManagedEventsChd;
            }
            if (valueEvent.getCancelDate() == null) {
                result = eventWrapper.processEvent(valueEvent);
                this.gemFireDeltaStatusFlag |= flagInternalManagedEventsChd;
            } else {
                result = eventWrapper.processNoEvent(valueEvent.getCancelDate());
                this.gemFireDeltaStatusFlag |= flagInternalManagedEventsChd;
            }
        }

        return result;
    }

    /**
     * Treats the set as the complete list of currently raised events. Example: the map holds A and
     * B, and the set is {B, C}. A gets processNoEvent(timstamp) and is removed if that returns
     * true. B gets processEvent. C gets a new wrapper and then processEvent. The map is nulled if
     * it ends up empty.
     */
    public void processInternalValueEvents(Set<ValueEvent> valueEvents, long timstamp) {

        // store values into the map.
        Map<EventKey,ValueEvent> valueEventsMap = new HashMap<EventKey,ValueEvent>();
        // Built outside the lock. Events with equal EventKeys collapse into one entry, and the
        // last in the set's iteration order wins.
        for (ValueEvent valueEvent : valueEvents) {
            valueEventsMap.put(new EventKey(valueEvent), valueEvent);
        }

        synchronized (this) {
            this.ensureInternalManagedEventMapExists();
            assert this.internalManagedEvents!=null;

            // An empty map has no stale entries to age out, so that pass is skipped.
            if (this.internalManagedEvents.size()!=0) {

                // check existing events map
                List<EventKey> eventKeysToRemove = new ArrayList<EventKey>();
                Set<EventKey> valueEventsKeys = valueEventsMap.keySet();
                // Keys are collected and removed after the loop, because removing through the map
                // while iterating its entrySet would throw ConcurrentModificationException.
                for (Map.Entry<EventKey, EventWrapper> entry : this.internalManagedEvents.entrySet()) {
                    if (!valueEventsKeys.contains(entry.getKey())) {
                        if (entry.getValue().processNoEvent(timstamp)) {
                            // handle cancelled alarm
                            eventKeysToRemove.add(entry.getKey());
                        }
                    }
                }
                this.internalManagedEvents.keySet().removeAll(eventKeysToRemove);
                // Set whenever the pass runs, even when nothing was removed, because
                // processNoEvent may have changed wrapper state.
                this.gemFireDeltaStatusFlag |= flagInternalManagedEventsChd;
            }

            for (Map.Entry<EventKey, ValueEvent> newEventEntry : valueEventsMap.entrySet()) {
                EventWrapper eventWrapper = this.internalManagedEvents.get(newEventEntry.getKey());
                if (eventWrapper == null) {
                    // insert new event
                    eventWrapper = new EventWrapper(newEventEntry.getValue());
                    this.internalManagedEvents.put(newEventEntry.getKey(), eventWrapper);
                }
                // The result of processEvent is not used here, unlike in the single-event method.
                eventWrapper.processEvent(newEventEntry.getValue());
                this.gemFireDeltaStatusFlag |= flagInternalManagedEventsChd;
            }

            // This also covers an empty set arriving while no events were stored: the map the
            // ensure call created becomes null again.
            if(this.internalManagedEvents.isEmpty()) {
                this.internalManagedEvents = null;
            }
        }
    }

    /**
     * Stores directly without consulting EventAlarmManager, replacing any entry with the same key.
     * Internal events always get a fresh wrapper, so any state the previous wrapper held is
     * dropped.
     */
    public void addEvent(ValueEvent valueEvent) {
        if(valueEvent.isManagedExternally()) {
            synchronized (this) {
                this.ensureExternalManagedEventMapExists();
                this.externalManagedEvents.put(new EventKey(valueEvent), valueEvent);
                this.gemFireDeltaStatusFlag |= flagExternalManagedEventsChd;
            }
        } else {
            this.addInternalEvent(valueEvent);
        }
    }

    /**
     * Takes any EventBase, but the active-alarm queries cast each wrapped event to ValueEvent, so
     * they require these to be ValueEvents.
     */
    public void addInternalEvent(EventBase valueEvent) {
        synchronized (this) {
            this.ensureInternalManagedEventMapExists();
            this.internalManagedEvents.put(new EventKey(valueEvent), new EventWrapper(valueEvent));
            this.gemFireDeltaStatusFlag |= flagInternalManagedEventsChd;
        }
    }

    public String getMetric() {
        return this.metricKey.getMetric();
    }

    public String getAttribute() {
        return this.metricKey.getAttribute();
    }

    public MetricKey getMetricKey() {
        return this.metricKey;
    }

    /**
     * Subclass hooks for evaluating and loading alarms. None of them is called from within this
     * class.
     */
    public  abstract void checkAlarms(long megaCycle, PredictionsEventInfo mcPredictionsEventInfo, ObservationList observationList) throws Exception;
    public abstract boolean hasKICondition();
    public abstract boolean getCompositeConditionState(int conditionId, List<MetricViolation> violations);
    public abstract int getCompositeConditionStateLookup(EvaluationPlanLeaf epLeaf);
    public abstract void loadAlarmsFromCache(AnalyticsFastLoaderCache cache, Boolean isRecentUpdateVersion, ResourceCache resourceCache);
    public abstract void loadAlarmsFromDatabase(Boolean isRecentUpdateVersion, ResourceCache resourceCache);
    public abstract void reloadAlarms(AnalyticsFastLoaderCache cache, ResourceCache resourceCache);

    /**
     * Copies qualifying events from both maps into the caller's collection, external ones first.
     * Each wrapper's event is cast to ValueEvent.
     */
    public void getActiveAnalyticalAlarms(Collection<EventBase> activeAlarms) {
        synchronized (this) {
            if(this.externalManagedEvents!=null) {
                for (ValueEvent valueEvent : this.externalManagedEvents.values()) {
                    // Excludes only events whose class is 2 and that are not KPIs. For example, a
                    // class 2 KPI event is included, and a class 1 non-KPI event is included.
                    if (valueEvent != null && !(valueEvent.getEventClass()==2 && !valueEvent.isKeyPerformanceIndicator())) {
                        activeAlarms.add(valueEvent);
                    }
                }
            }
            if(this.internalManagedEvents!=null) {
                for (EventWrapper valueEventWrap : this.internalManagedEvents.values()) {
                    ValueEvent valueEvent = (ValueEvent) valueEventWrap.getEvent();
                    if (valueEvent != null && !(valueEvent.getEventClass()==2 && !valueEvent.isKeyPerformanceIndicator())) {
                        activeAlarms.add(valueEvent);
                    }
                }
            }
        }
    }

    /**
     * Uses the same filter and order as getActiveAnalyticalAlarms, so both fill the collection
     * identically.
     */
    public void getActiveAlarms(Collection<EventBase> activeAlarms) {
        synchronized (this) {
            if(this.externalManagedEvents!=null) {
                for (ValueEvent valueEvent : this.externalManagedEvents.values()) {
                    if (valueEvent != null && !(valueEvent.getEventClass()==2 && !valueEvent.isKeyPerformanceIndicator())) {
                        activeAlarms.add(valueEvent);
                    }
                }
            }
            if(this.internalManagedEvents!=null) {
                for (EventWrapper valueEventWrap : this.internalManagedEvents.values()) {
                    ValueEvent valueEvent = (ValueEvent) valueEventWrap.getEvent();
                    if (valueEvent != null && !(valueEvent.getEventClass()==2 && !valueEvent.isKeyPerformanceIndicator())) {
                        activeAlarms.add(valueEvent);
                    }
                }
            }
        }
    }

    /**
     * Builds problem symptom info for events that carry a symptom definition id. A null
     * symptomDefinitionId matches every such event. Returns null instead of an empty list when
     * nothing matches, so callers must check for null.
     */
    public List<IProblemSymptomInfo> getActiveAlarms (String symptomDefinitionId, SymptomDefinitionData symptomDefinitionData) {
        List<IProblemSymptomInfo> activeAlarms = null;
        synchronized (this) {
            if(this.externalManagedEvents!=null) {
                for (ValueEvent valueEvent : this.externalManagedEvents.values()) {
                    if (valueEvent != null && valueEvent.getSymptomDefinitionId()!=null && (symptomDefinitionId==null || valueEvent.getSymptomDefinitionId().equals(symptomDefinitionId))) {
                        // Each info object gets a one-element list holding the event's own symptom
                        // id.
                        Collection<String> symptomIds = Collections.singletonList(valueEvent.getSymptomDefinitionId());
                        if(activeAlarms==null) {
                            activeAlarms = new ArrayList<IProblemSymptomInfo>(1);
                        }
                        activeAlarms.add(AlarmUtil.constructProblemSymptomInfo(valueEvent,symptomIds,symptomDefinitionData));
                    }
                }
            }
            if(this.internalManagedEvents!=null) {
                for (EventWrapper valueEventWrap : this.internalManagedEvents.values()) {
                    ValueEvent valueEvent = (ValueEvent) valueEventWrap.getEvent();
                    if (valueEvent != null && valueEvent.getSymptomDefinitionId()!=null && (symptomDefinitionId==null || valueEvent.getSymptomDefinitionId().equals(symptomDefinitionId))) {
                        Collection<String> symptomIds = Collections.singletonList(valueEvent.getSymptomDefinitionId());
                        if(activeAlarms==null) {
                            activeAlarms = new ArrayList<IProblemSymptomInfo>(1);
                        }
                        activeAlarms.add(AlarmUtil.constructProblemSymptomInfo(valueEvent,symptomIds,symptomDefinitionData));
                    }
                }
            }
        }
        return activeAlarms;
    }

    /**
     * Only KPI events whose class equals eventClass exactly are added, from both maps.
     */
    public void getActiveKPIAlarms(Collection<ValueEvent> activeAlarms, int eventClass) {
        synchronized (this) {
            if(this.externalManagedEvents!=null) {
                for (ValueEvent valueEvent : this.externalManagedEvents.values()) {
                    if (valueEvent != null && valueEvent.isKeyPerformanceIndicator() && valueEvent.getEventClass()==eventClass) {
                        activeAlarms.add(valueEvent);
                    }
                }
            }
            if(this.internalManagedEvents!=null) {
                for (EventWrapper valueEventWrap : this.internalManagedEvents.values()) {
                    ValueEvent valueEvent = (ValueEvent) valueEventWrap.getEvent();
                    if (valueEvent != null && valueEvent.isKeyPerformanceIndicator() && valueEvent.getEventClass()==eventClass) {
                        activeAlarms.add(valueEvent);
                    }
                }
            }
        }
    }

    /**
     * Counts every stored entry, including internal wrappers whatever their state. Both null and
     * empty maps read as no alarms.
     */
    public boolean hasActiveAlarms() {
        synchronized (this) {
            return this.externalManagedEvents!=null && this.externalManagedEvents.size() > 0
                    || this.internalManagedEvents!=null && this.internalManagedEvents.size() > 0;
        }
    }

    /**
     * Returns events from both maps, external first, in a new list. Later map changes do not
     * affect the list, but the event objects are shared with the cache.
     */
    public Collection<EventBase> getExternalEvents() {
        List<EventBase> events = new ArrayList<EventBase>();
        synchronized (this) {
            if(this.externalManagedEvents!=null && ! this.externalManagedEvents.isEmpty()) {
                events.addAll(this.externalManagedEvents.values());
            }
            if(this.internalManagedEvents!=null && ! this.internalManagedEvents.isEmpty()) {
                for(EventWrapper eventWrap : this.internalManagedEvents.values()) {
                    events.add(eventWrap.getEvent());
                }
            }
        }
        return events;
    }

    public Collection<ValueEvent> getExternalManagedEvents() {
        List<ValueEvent> events = new ArrayList<ValueEvent>();
        synchronized (this) {
            if(this.externalManagedEvents!=null && ! this.externalManagedEvents.isEmpty()) {
                events.addAll(this.externalManagedEvents.values());
            }
        }
        return events;
    }

    public Collection<EventBase> getInternalManagedEvents() {
        List<EventBase> events = new ArrayList<EventBase>();
        synchronized (this) {
            if(this.internalManagedEvents!=null && ! this.internalManagedEvents.isEmpty()) {
                for(EventWrapper eventWrap : this.internalManagedEvents.values()) {
                    events.add(eventWrap.getEvent());
                }
            }
        }
        return events;
    }

    /**
     * Matches stored events by their xAlarm UUID and cancels each map's matches as one batch at
     * the current time. The two maps are handled independently. Example: with ids {u1, u2}, where
     * u1 is external and u2 is internal, a rejected external cancel and an accepted internal one
     * return {u2}, and u1 stays stored.
     */
    public Set<UUID> cancelEvents(Set<UUID> xAlarmIds) {
        Set<UUID> cancelledAlarms = new HashSet<UUID>();
        synchronized (this) {
            Set<EventKey> keysToRemove = new HashSet<EventKey>();
            // external managed events
            if(this.externalManagedEvents!=null) {
                Set<ValueEvent> events = new HashSet<ValueEvent>();
                for(Map.Entry<EventKey, ValueEvent> entry : this.externalManagedEvents.entrySet()) {
                    ValueEvent event = entry.getValue();
                    // UUID.fromString throws IllegalArgumentException on a malformed id, which
                    // ends the call before that map's batch is cancelled.
                    UUID alarmUuid = UUID.fromString(event.getxAlarmID().getUUID());
                    if(xAlarmIds.contains(alarmUuid)) {
                        events.add(event);
                        keysToRemove.add(entry.getKey());
                        cancelledAlarms.add(alarmUuid);
                    }
                }
                // Entries are removed only when the manager accepts the whole batch.
                if(!events.isEmpty()) {
                    if(EventAlarmManager.cancelEvents(events, System.currentTimeMillis(), null)) {
                        this.externalManagedEvents.keySet().removeAll(keysToRemove);
                        this.gemFireDeltaStatusFlag |= flagExternalManagedEventsChd;
                    } else {
                        cancelledAlarms.clear();   // all or nothing
                    }
                }
                // This runs even when nothing matched, so an empty map left by earlier operations
                // is also reset to null.
                if(this.externalManagedEvents.isEmpty()) {
                    this.externalManagedEvents = null;
                }
            }

            // internal managed events
            Set<UUID> inCancelledAlarms = new HashSet<UUID>();
            // The key set is reused, so it must be emptied here, or the internal removal would
            // also try external keys.
            keysToRemove.clear();
            if(this.internalManagedEvents!=null) {
                Set<EventBase> events = new HashSet<EventBase>();
                for(Map.Entry<EventKey, EventWrapper> entry : this.internalManagedEvents.entrySet()) {
                    EventBase event = entry.getValue().getEvent();
                    UUID alarmUuid = UUID.fromString(event.getxAlarmID().getUUID());
                    if(xAlarmIds.contains(alarmUuid)) {
                        events.add(event);
                        keysToRemove.add(entry.getKey());
                        inCancelledAlarms.add(alarmUuid);
                    }
                }
                if(!events.isEmpty()) {
                    if(EventAlarmManager.cancelEvents(events, System.currentTimeMillis(), null)) {
                        this.internalManagedEvents.keySet().removeAll(keysToRemove);
                        this.gemFireDeltaStatusFlag |= flagInternalManagedEventsChd;
                    } else {
                        inCancelledAlarms.clear();   // all or nothing
                    }
                }
                if(this.internalManagedEvents.isEmpty()) {
                    this.internalManagedEvents = null;
                }
            }

            // add successful cancelled events for return
            if(!inCancelledAlarms.isEmpty()) {
                cancelledAlarms.addAll(inCancelledAlarms);
            }
        }
        return cancelledAlarms;
    }



    /* GemFire Delta Implementation */

    public void toDelta(java.io.DataOutput dataOut) throws java.io.IOException
    {
        // The flag goes first. The fromDelta overload below takes the flag as a parameter, so the
        // reader must consume this int and pass it in before reading the fields, which follow in
        // the fixed order timestamp, internal map, external map.
        dataOut.writeInt(this.gemFireDeltaStatusFlag);

        if((this.gemFireDeltaStatusFlag & flagNonFinalFieldsChd)>0)
        {
            dataOut.writeLong(this.lastTimestamp);
        }

        if((this.gemFireDeltaStatusFlag & flagInternalManagedEventsChd)>0)
        {
            // The whole map is written, not only its changed entries, and fromDelta replaces the
            // receiver's map outright.
            DataSerializer.writeHashMap(this.internalManagedEvents, dataOut);
        }

        if((this.gemFireDeltaStatusFlag & flagExternalManagedEventsChd)>0)
        {
            DataSerializer.writeHashMap(this.externalManagedEvents, dataOut);
        }


    }

    /**
     * Reads fields in the same order toDelta writes them and replaces them wholesale. It does not
     * change gemFireDeltaStatusFlag. A ClassNotFoundException is logged, not rethrown, so fields
     * not yet read keep their old values.
     */
    public void fromDelta(java.io.DataInput dataIn, int deltaStatusFlag) throws java.io.IOException, InvalidDeltaException
    {
        try
        {
            if((deltaStatusFlag & flagNonFinalFieldsChd)>0)
            {
                this.lastTimestamp = dataIn.readLong();
            }

            if((deltaStatusFlag & flagInternalManagedEventsChd)>0)
            {
                this.internalManagedEvents = DataSerializer.<EventKey, EventWrapper> readHashMap(dataIn);
            }

            if((deltaStatusFlag & flagExternalManagedEventsChd)>0)
            {
                this.externalManagedEvents = DataSerializer.<EventKey, ValueEvent> readHashMap(dataIn);
            }
        }
        catch (ClassNotFoundException e)
        {
            logger.error("fromDelta failed with ClassNotFoundException : " + e.getMessage(), e);
        }

    }

    /**
     * True whenever any change bit is set, so a delta is produced until
     * clearGemFireDeltaStatusFlag runs.
     */
    public boolean hasDelta()
    {
        return isModified();
    }


}
