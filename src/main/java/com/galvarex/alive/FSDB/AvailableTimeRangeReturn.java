package com.galvarex.alive.FSDB;

/**
 * Start and stop time of the data stored for one metric.
 */
public class AvailableTimeRangeReturn {
    private final long startTime;
    private final long stopTime;

    public AvailableTimeRangeReturn(long startTime, long stopTime) {
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStopTime() {
        return stopTime;
    }
}
