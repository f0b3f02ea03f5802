package com.vmware.vcops.common.stats;

import java.io.Serializable;

/**
 * One interval of a statistic sent to a stats consumer: its duration in seconds and its value
 * (-1 where there is none).
 */
public class DataPoint implements Serializable {

    private static final long serialVersionUID = -2780218318564216410L;

    private long duration;
    private long value;

    public DataPoint(long duration, long value) {
        this.duration = duration;
        this.value = value;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "(" + duration + "s: " + value + ")";
    }
}
