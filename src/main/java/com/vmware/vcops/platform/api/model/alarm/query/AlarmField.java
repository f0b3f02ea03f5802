package com.vmware.vcops.platform.api.model.alarm.query;

/** The fields an alarm query filters and sorts by. */
public enum AlarmField {
    resourceId, alarm_type, start_time, cancel_time
}
