package com.galvarex.alive.common.dataobject.events;

/**
 * An event that an adapter or the system reports with a message, not derived from a metric.
 */
public class MessageEvent extends EventBase {

    private static final long serialVersionUID = 3934407549512331526L;

    public MessageEvent() {
    }

    public MessageEvent(int resId, int eventClass, int eventSubclass, long startDate) {
        super(resId, eventClass, eventSubclass, startDate);
    }

    /** a copy of the other event */
    public MessageEvent(EventBase other) {
        super(other);
    }
}
