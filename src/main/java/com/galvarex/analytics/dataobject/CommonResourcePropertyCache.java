/*
 * Keeps one resource's property value together with the alarm events raised against it. It uses
 * the same split as the metric cache: internal events drive an EventWrapper, and external events
 * are stored as they are. Maps are keyed by the ValueEvent itself rather than an EventKey, and
 * there is no delta tracking. Maps start null and are created on demand, and nothing here sets
 * them back to null.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.dataobject.ResourcePropertyValue;
import com.galvarex.alive.common.dataobject.events.ValueEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class CommonResourcePropertyCache implements Serializable {
    private static final long serialVersionUID = 1266515414494498229L;

    private final static Logger logger = Logger.getLogger(CommonResourcePropertyCache.class.getName());

    protected final int resourceId;
    protected ResourcePropertyValue properties;
    /**
     * The keys are the events themselves, so a later event finds an existing entry only if
     * ValueEvent's equals and hashCode consider the two equal.
     */
    protected Map<ValueEvent,EventWrapper> internalManagedEvents;
    protected Map<ValueEvent, ValueEvent> externalManagedEvents;

    public CommonResourcePropertyCache(int resourceId, ResourcePropertyValue properties) {
        this.resourceId = resourceId;
        this.properties = properties;
        this.internalManagedEvents = null;
        this.externalManagedEvents = null;
    }

    protected synchronized void ensureInternalManagedEventMapExists() {
        if(internalManagedEvents == null) {
            internalManagedEvents = new HashMap<ValueEvent, EventWrapper>();
        }
    }

    protected synchronized void ensureExternalManagedEventMapExists() {
        if(externalManagedEvents == null) {
            externalManagedEvents = new HashMap<ValueEvent, ValueEvent>();
        }
    }

    /**
     * Creates a wrapper on first sight, then raises or clears it by cancel date. The wrapper's
     * result is ignored, and the entry is never removed here.
     */
    public void processInternalValueEvent(ValueEvent valueEvent) {
        assert valueEvent!=null;
        synchronized (this) {
            this.ensureInternalManagedEventMapExists();
            assert this.internalManagedEvents!=null;
            EventWrapper eventWrapper = this.internalManagedEvents.get(valueEvent);
            if(eventWrapper==null) {
                eventWrapper = new EventWrapper(valueEvent);
                this.internalManagedEvents.put(valueEvent, eventWrapper);
            }
            if (valueEvent.getCancelDate() == null) {
                eventWrapper.processEvent(valueEvent);
            } else {
                eventWrapper.processNoEvent(valueEvent.getCancelDate());
            }
        }
    }

    /**
     * The set is the full list of raised events. With {A, B} stored and {B, C} arriving, A is aged
     * out through processNoEvent(timstamp) and removed when that returns true, B is processed
     * again, and C is added and processed. Removal happens after the loop to avoid
     * ConcurrentModificationException.
     */
    public void processInternalValueEvents(Set<ValueEvent> valueEvents, long timstamp) {
        synchronized (this) {
            this.ensureInternalManagedEventMapExists();
            assert this.internalManagedEvents!=null;

            if (this.internalManagedEvents.size()!=0) {

                // check existing events map
                List<ValueEvent> eventsToRemove = new ArrayList<ValueEvent>();
                for (Map.Entry<ValueEvent, EventWrapper> entry : this.internalManagedEvents.entrySet()) {
                    if (!valueEvents.contains(entry.getKey())) {
                        if (entry.getValue().processNoEvent(timstamp)) {
                            // handle cancelled alarm
                            eventsToRemove.add(entry.getKey());
                        }
                    }
                }
                this.internalManagedEvents.keySet().removeAll(eventsToRemove);
            }

            for (ValueEvent newEvent : valueEvents) {
                EventWrapper eventWrapper = this.internalManagedEvents.get(newEvent);
                if (eventWrapper == null) {
                    // insert new event
                    eventWrapper = new EventWrapper(newEvent);
                    this.internalManagedEvents.put(newEvent, eventWrapper);
                }
                eventWrapper.processEvent(newEvent);
            }
        }
    }

    /**
     * Both maps are created up front, whichever one is used. External puts lock the map object,
     * while internal puts lock this, so the two paths use different monitors.
     */
    public void addEvent(ValueEvent valueEvent) {
        this.ensureExternalManagedEventMapExists();
        this.ensureInternalManagedEventMapExists();
        if(valueEvent.isManagedExternally()) {
            synchronized (this.externalManagedEvents) {
                this.externalManagedEvents.put(valueEvent, valueEvent);
            }
        } else {
            synchronized (this) {
                this.internalManagedEvents.put(valueEvent, new EventWrapper(valueEvent));
            }
        }
    }

}
