package com.vmware.vcops.platform.api.model.alarm.dataobject;

import java.io.Serializable;
import java.util.UUID;

/** An alarm and the (integer id of the) resource it is on. */
public class AlarmResourceTuple implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer resourceId;
    private final UUID alarmId;

    public AlarmResourceTuple(Integer resourceId, UUID alarmId) {
        this.resourceId = resourceId;
        this.alarmId = alarmId;
    }

    public Integer getResourceId() {
        return resourceId;
    }

    public UUID getAlarmId() {
        return alarmId;
    }
}
