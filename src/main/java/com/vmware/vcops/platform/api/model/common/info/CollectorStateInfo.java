package com.vmware.vcops.platform.api.model.common.info;

import java.io.Serializable;

/** The collector an adapter instance runs on and its last heartbeat (ms) and heartbeat period. */
public class CollectorStateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String collectorName;
    public final long lastHeartbeat;
    public final long heartbeatSleepTime;

    public CollectorStateInfo(String collectorName, long lastHeartbeat, long heartbeatSleepTime) {
        this.collectorName = collectorName;
        this.lastHeartbeat = lastHeartbeat;
        this.heartbeatSleepTime = heartbeatSleepTime;
    }
}
