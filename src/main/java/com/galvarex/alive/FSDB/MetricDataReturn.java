package com.galvarex.alive.FSDB;

import java.io.Serializable;

/**
 * Samples of one metric as read from FSDB: timeStamp[i] goes with value[i].
 * Both stay null in a holder made without them.
 */
public class MetricDataReturn implements Serializable {

    private static final long serialVersionUID = -2214863532174861903L;
    private long[] timeStamp = null;
    private double[] value = null;

    public MetricDataReturn() {
    }

    public MetricDataReturn(long[] timeStamp, double[] value) {
        this.timeStamp = timeStamp;
        this.value = value;
    }

    public long[] getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long[] timeStamp) {
        this.timeStamp = timeStamp;
    }

    public double[] getValue() {
        return value;
    }

    public void setValue(double[] value) {
        this.value = value;
    }
}
