/*
 * Immutable pair of a resource's integer id and the duration of its alarms, held as a double; it
 * is serializable so it can travel inside results.
 */
package com.vmware.vcops.platform.api.model.alarm;

import java.io.Serializable;

/** How long a resource's alarms lasted in a time range. */
public class ResourceAlarmDuration implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int resourceId;
    private final double alarmDuration;

    public ResourceAlarmDuration(int resourceId, double alarmDuration) {
        this.resourceId = resourceId;
        this.alarmDuration = alarmDuration;
    }

    public int getResourceId() {
        return resourceId;
    }

    public double getAlarmDuration() {
        return alarmDuration;
    }
}
