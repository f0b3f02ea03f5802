package com.galvarex.alive.common.dataobject;

import java.io.Serializable;

/**
 * Lower and upper bound of the normal range of a metric at one time.
 */
public class Threshold implements Serializable {

    private static final long serialVersionUID = -5083117429580412836L;
    private final double minThreshold;
    private final double maxThreshold;

    public Threshold(double minThreshold, double maxThreshold) {
        this.minThreshold = minThreshold;
        this.maxThreshold = maxThreshold;
    }

    public double getMinThreshold() {
        return minThreshold;
    }

    public double getMaxThreshold() {
        return maxThreshold;
    }
}
