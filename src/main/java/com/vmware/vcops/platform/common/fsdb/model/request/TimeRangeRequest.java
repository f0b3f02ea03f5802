package com.vmware.vcops.platform.common.fsdb.model.request;

import java.io.Serializable;

/**
 * A request to FSDB over a time range; the requests of metric data, available metrics and last
 * data points extend it.
 */
public class TimeRangeRequest implements Serializable {

    private static final long serialVersionUID = -6062853466387190112L;

    private long startTime;
    private long endTime;

    public void setTimeRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
