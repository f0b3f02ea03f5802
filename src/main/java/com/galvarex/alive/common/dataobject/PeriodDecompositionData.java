/*
 * Holds the fitted parameters of several periods in five arrays of equal length, indexed by
 * period, and each setter writes one period's value at that index.
 */
package com.galvarex.alive.common.dataobject;

import java.io.Serializable;

/**
 * Cyclical components of a series, one per period i: A[i] sin(W[i] t + Phi[i]) + B[i], with the start time
 * of its cycle.
 */
public class PeriodDecompositionData implements Serializable {

    private static final long serialVersionUID = 2861179062351736529L;
    private final double[] a;
    private final double[] b;
    private final double[] w;
    private final double[] phi;
    private final double[] cycleStartTime;

    /**
     * Every array gets numPeriods slots, all 0.0 until set, and a negative count throws
     * NegativeArraySizeException.
     */
    public PeriodDecompositionData(int numPeriods) {
        a = new double[numPeriods];
        b = new double[numPeriods];
        w = new double[numPeriods];
        phi = new double[numPeriods];
        cycleStartTime = new double[numPeriods];
    }

    /**
     * Uses a's length, which matches the other four arrays because all are made together and never
     * replaced.
     */
    public int getNumPeriods() {
        return a.length;
    }

    /**
     * Returns the live array, so writes through it change this object.
     */
    public double[] getA() {
        return a;
    }

    /**
     * An index outside 0 to numPeriods - 1 throws ArrayIndexOutOfBoundsException.
     */
    public void setA(double value, int period) {
        a[period] = value;
    }

    public double[] getB() {
        return b;
    }

    public void setB(double value, int period) {
        b[period] = value;
    }

    public double[] getW() {
        return w;
    }

    public void setW(double value, int period) {
        w[period] = value;
    }

    public double[] getPhi() {
        return phi;
    }

    public void setPhi(double value, int period) {
        phi[period] = value;
    }

    public void setCycleStartTime(double value, int period) {
        cycleStartTime[period] = value;
    }
}
