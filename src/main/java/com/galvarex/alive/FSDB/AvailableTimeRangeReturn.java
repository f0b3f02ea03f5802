package com.galvarex.alive.FSDB;

/**
 * Start and stop time of the data stored for one metric. The native accessor fills the fields.
 */
public class AvailableTimeRangeReturn {
    private long startTime;
    private long stopTime;

    public long getStartTime() {
        return startTime;
    }

    public long getStopTime() {
        return stopTime;
    }
}
