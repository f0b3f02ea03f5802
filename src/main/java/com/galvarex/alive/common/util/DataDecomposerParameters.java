package com.galvarex.alive.common.util;

import java.io.Serializable;

/**
 * Settings of one data decomposition: the probability wanted for predictions (null for the
 * configured one), how many days to look ahead, whether to stop at the first breach, and the range
 * that predicted values are clamped to. yMax is raised to the largest value decomposed.
 */
public class DataDecomposerParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private Double desiredProbability;
    private int maxDaysForCapacity;
    private boolean stopOnBreach;
    private double yMin;
    private double yMax;

    public Double getDesiredProbability() {
        return desiredProbability;
    }

    public void setDesiredProbability(Double desiredProbability) {
        this.desiredProbability = desiredProbability;
    }

    public int getMaxDaysForCapacity() {
        return maxDaysForCapacity;
    }

    public void setMaxDaysForCapacity(int maxDaysForCapacity) {
        this.maxDaysForCapacity = maxDaysForCapacity;
    }

    public boolean isStopOnBreach() {
        return stopOnBreach;
    }

    public double getyMin() {
        return yMin;
    }

    public double getyMax() {
        return yMax;
    }

    public void setyMax(double yMax) {
        this.yMax = yMax;
    }
}
