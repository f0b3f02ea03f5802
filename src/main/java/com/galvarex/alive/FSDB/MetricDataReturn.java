package com.galvarex.alive.FSDB;

import java.io.Serializable;

/**
 * Samples of one metric as read from FSDB: timeStamp[i] goes with value[i].
 * The native accessor fills the fields; both stay null until it does.
 */
public class MetricDataReturn implements Serializable {

    private static final long serialVersionUID = -2214863532174861903L;
    private long[] timeStamp = null;
    private double[] value = null;

    public long[] getTimeStamp() {
        return timeStamp;
    }

    public double[] getValue() {
        return value;
    }
}
