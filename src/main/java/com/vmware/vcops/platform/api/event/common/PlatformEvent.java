package com.vmware.vcops.platform.api.event.common;

import java.io.Serializable;

/**
 * An event sent over the platform event bus to the handlers registered for its kind.
 */
public abstract class PlatformEvent implements Serializable {

    private static final long serialVersionUID = -8157293472716935108L;

    private final PlatformEventEnum eventType;
    private final long timestamp = System.currentTimeMillis();

    protected PlatformEvent(PlatformEventEnum eventType) {
        this.eventType = eventType;
    }

    public PlatformEventEnum getEventType() {
        return eventType;
    }

    @Override
    public String toString() {
        return eventType + "@" + timestamp;
    }
}
