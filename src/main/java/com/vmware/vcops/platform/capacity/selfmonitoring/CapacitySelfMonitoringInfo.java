package com.vmware.vcops.platform.capacity.selfmonitoring;

import java.io.Serializable;

/**
 * Self monitoring record of the last capacity computation: when it started and finished and
 * whether it is complete. A new record is empty.
 */
public class CapacitySelfMonitoringInfo implements Serializable {

    private static final long serialVersionUID = -1184409935237451806L;

    private long startTime;
    private long finishTime;
    private boolean processingComplete;

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Marks the computation complete at finishTime.
     */
    public void setFinished(long finishTime) {
        this.finishTime = finishTime;
        this.processingComplete = true;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public boolean isProcessingComplete() {
        return processingComplete;
    }

    @Override
    public String toString() {
        return "CapacitySelfMonitoringInfo[start=" + startTime + ", finish=" + finishTime + ", complete=" + processingComplete + "]";
    }
}
