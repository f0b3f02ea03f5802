package com.galvarex.alive.common.dataobject;

import java.io.Serializable;

/**
 * A time span in ms. Also used as a stopwatch: set startTime and endTime around the work, then read
 * elapsedTime().
 */
public class TimeRange implements Serializable {

    private static final long serialVersionUID = 4285436017735221890L;
    public long startTime;
    public long endTime;

    public TimeRange() {
    }

    public TimeRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long elapsedTime() {
        return endTime - startTime;
    }

    @Override
    public String toString() {
        return "[" + startTime + ", " + endTime + "]";
    }
}
