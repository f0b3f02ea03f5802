/*
 * Carries one alarm cancellation between shards. The integer resource id decides which shard the
 * alarm goes to, and the alarm id and message are passed to the cancelling call unchanged. All
 * fields are final and serializable, so an instance can travel as a remote call argument.
 */
package com.vmware.statsplatform.persistence.sharding;

import java.io.Serializable;

/**
 * An alarm to cancel: its resource, its id (UUID) and the message to cancel it with.
 */
public class AlarmCancelInfo implements Serializable {

    private static final long serialVersionUID = -620735881064723521L;

    private final Integer resourceId;
    private final String alarmId;
    private final String message;

    public AlarmCancelInfo(Integer resourceId, String alarmId, String message) {
        this.resourceId = resourceId;
        this.alarmId = alarmId;
        this.message = message;
    }

    public Integer getResourceId() {
        return resourceId;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The message is left out, so log lines name only the alarm and its resource.
        return "alarm " + alarmId + " of resource " + resourceId;
    }
}
