/*
 * Holds an immutable time range as two longs, start and end, read through getters.
 */
package com.vmware.vcops.platform.api.model.common.param;

import java.io.Serializable;

/**
 * Asks for data points in a time range.
 */
public class ResourceDataPointsParam implements Serializable {

    private static final long serialVersionUID = 3377142962851904614L;

    private final long startTime;

    private final long endTime;

    /**
     * Stores both bounds as given; nothing here checks that startTime is not after endTime.
     */
    public ResourceDataPointsParam(long startTime, long endTime) {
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
