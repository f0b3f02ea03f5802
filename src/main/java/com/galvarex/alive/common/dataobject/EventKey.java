package com.galvarex.alive.common.dataobject;

import java.io.Serializable;
import java.util.Objects;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.ValueEvent;

/**
 * Identity of an event on a resource, for finding a later report of the same event: resource, class,
 * subclass and, for a value event, its metric; for other events, the message. A
 * change event (class 10) also carries the time its entry expires.
 */
public class EventKey implements Serializable {

    private static final long serialVersionUID = 7304271163283616475L;
    /** event class of change events, which are cancelled when they are reported */
    private static final int CHANGE_EVENT_CLASS = 10;
    private final int resId;
    private final int eventClass;
    private final int eventSubclass;
    private final String key;
    private final Long changeCancelTime;

    public EventKey(EventBase event) {
        resId = event.getResId();
        eventClass = event.getEventClass();
        eventSubclass = event.getEventSubclass();
        if (event instanceof ValueEvent) {
            MetricKey metricKey = ((ValueEvent) event).getMetricKey();
            key = metricKey != null ? metricKey.toString() : null;
        } else {
            key = event.getMessageInfo();
        }
        changeCancelTime = eventClass == CHANGE_EVENT_CLASS ? event.getCancelDate() : null;
    }

    /** for a change event its cancel time, else null */
    public Long getChangeCancelTime() {
        return changeCancelTime;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EventKey)) {
            return false;
        }
        EventKey other = (EventKey) obj;
        return resId == other.resId && eventClass == other.eventClass && eventSubclass == other.eventSubclass
                && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resId, eventClass, eventSubclass, key);
    }

    @Override
    public String toString() {
        return "EventKey[" + resId + ", " + eventClass + "/" + eventSubclass + ", " + key + "]";
    }
}
