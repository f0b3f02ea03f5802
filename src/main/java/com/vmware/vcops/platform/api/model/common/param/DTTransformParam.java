package com.vmware.vcops.platform.api.model.common.param;

import com.galvarex.alive.common.adapter3.MetricKey;

import java.io.Serializable;
import java.util.Set;

/**
 * How to turn predictive dynamic thresholds into stats: from startTime in intervals of
 * intervalSize, through the named filter with its thresholds, compressing equal runs when asked.
 */
public class DTTransformParam implements Serializable {

    private static final long serialVersionUID = 1376091240471523877L;

    private final long startTime;

    private final int intervalSize;

    private final String dtTransformFilterTypeName;

    private final Set<MetricKey> capacityMetricKeys;

    private final double percentThreshold;

    private final double stdDevThreshold;

    private final boolean compressStats;

    public DTTransformParam(long startTime, int intervalSize, String dtTransformFilterTypeName, Set<MetricKey> capacityMetricKeys,
            double percentThreshold, double stdDevThreshold, boolean compressStats) {
        this.startTime = startTime;
        this.intervalSize = intervalSize;
        this.dtTransformFilterTypeName = dtTransformFilterTypeName;
        this.capacityMetricKeys = capacityMetricKeys;
        this.percentThreshold = percentThreshold;
        this.stdDevThreshold = stdDevThreshold;
        this.compressStats = compressStats;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getIntervalSize() {
        return intervalSize;
    }

    public String getDtTransformFilterTypeName() {
        return dtTransformFilterTypeName;
    }

    /**
     * The capacity metrics whose values the max-threshold filter caps the thresholds at.
     */
    public Set<MetricKey> getCapacityMetricKeys() {
        return capacityMetricKeys;
    }

    public double getPercentThreshold() {
        return percentThreshold;
    }

    public double getStdDevThreshold() {
        return stdDevThreshold;
    }

    public boolean isCompressStats() {
        return compressStats;
    }
}
