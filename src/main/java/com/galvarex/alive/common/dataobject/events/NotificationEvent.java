package com.galvarex.alive.common.dataobject.events;

import com.vmware.vcops.platform.common.alarm.NotificationAlarmInfo;

/**
 * A message event that carries details besides its message.
 */
public class NotificationEvent extends MessageEvent {

    private static final long serialVersionUID = 4716395262389113560L;
    private String details;

    /** the event with the details of the alarm info, which may be null */
    public NotificationEvent(MessageEvent event, NotificationAlarmInfo info) {
        super(event);
        this.details = info != null ? info.getDetails() : null;
    }

    /** a copy of the other event */
    public NotificationEvent(NotificationEvent other) {
        super(other);
        this.details = other.details;
    }

    public String getDetails() {
        return details;
    }

    /** also takes the details of a newer notification */
    @Override
    public void updateEvent(EventBase newEvent) {
        super.updateEvent(newEvent);
        if (newEvent instanceof NotificationEvent) {
            details = ((NotificationEvent) newEvent).details;
        }
    }
}
