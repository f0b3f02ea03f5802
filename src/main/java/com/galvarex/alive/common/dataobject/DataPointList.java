package com.galvarex.alive.common.dataobject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * A series of points in time order: timeStamps[i] goes with values[i]. Optional parallel arrays hold the
 * dynamic thresholds (createThreshold) and the smoothed values (createSmoothList).
 */
public class DataPointList implements Serializable {

    private static final long serialVersionUID = 7408427393596731184L;
    private final long[] timeStamps;
    private final double[] values;
    private double[] minThresholds;
    private double[] maxThresholds;
    private double[] smoothValues;

    /** wraps the arrays, which must be of the same length; they are not copied */
    public DataPointList(long[] timeStamps, double[] values) {
        if (timeStamps.length != values.length) {
            throw new IllegalArgumentException("timestamps and values differ in length: "
                    + timeStamps.length + " != " + values.length);
        }
        this.timeStamps = timeStamps;
        this.values = values;
    }

    public DataPointList(Collection<Long> timeStamps, Collection<Double> values) {
        this(toLongArray(timeStamps), toDoubleArray(values));
    }

    private static long[] toLongArray(Collection<Long> c) {
        long[] result = new long[c.size()];
        Iterator<Long> it = c.iterator();
        for (int i = 0; i < result.length; i++) {
            result[i] = it.next();
        }
        return result;
    }

    private static double[] toDoubleArray(Collection<Double> c) {
        double[] result = new double[c.size()];
        Iterator<Double> it = c.iterator();
        for (int i = 0; i < result.length; i++) {
            result[i] = it.next();
        }
        return result;
    }

    public int length() {
        return timeStamps.length;
    }

    public boolean isEmpty() {
        return timeStamps.length == 0;
    }

    public long[] getTimeStamps() {
        return timeStamps;
    }

    public double[] getValues() {
        return values;
    }

    /** null until createThreshold */
    public double[] getMinThresholds() {
        return minThresholds;
    }

    /** null until createThreshold */
    public double[] getMaxThresholds() {
        return maxThresholds;
    }

    /** gives the list threshold arrays, one entry a point, all 0 */
    public void createThreshold() {
        minThresholds = new double[timeStamps.length];
        maxThresholds = new double[timeStamps.length];
    }

    /** null until createSmoothList */
    public double[] getSmoothValues() {
        return smoothValues;
    }

    public boolean hasSmoothList() {
        return smoothValues != null;
    }

    /** gives the list an array for smoothed values, one entry a point, which the caller fills */
    public void createSmoothList() {
        smoothValues = new double[timeStamps.length];
    }

    /** a cursor before the first point */
    public DataPoint begin() {
        return new DataPoint(this);
    }

    public long getMinTimeStamp() {
        long min = Long.MAX_VALUE;
        for (long t : timeStamps) {
            min = Math.min(min, t);
        }
        return min;
    }

    public long getMaxTimeStamp() {
        long max = Long.MIN_VALUE;
        for (long t : timeStamps) {
            max = Math.max(max, t);
        }
        return max;
    }

    /** the largest value; negative infinity for an empty list */
    public double getMaxValue() {
        double max = Double.NEGATIVE_INFINITY;
        for (double v : values) {
            max = Math.max(max, v);
        }
        return max;
    }

    /** a new list of the points with startTime &lt;= time &lt;= endTime, with their thresholds and smoothed values */
    public DataPointList getDataForTimeRange(long startTime, long endTime) {
        int from = 0;
        while (from < timeStamps.length && timeStamps[from] < startTime) {
            from++;
        }
        int to = from;
        while (to < timeStamps.length && timeStamps[to] <= endTime) {
            to++;
        }
        return subList(from, to);
    }

    /** a one-point list of the last point at or before time, or null when there is none */
    public DataPointList getLastBeforeCertainTime(long time) {
        for (int i = timeStamps.length - 1; i >= 0; i--) {
            if (timeStamps[i] <= time) {
                return subList(i, i + 1);
            }
        }
        return null;
    }

    private DataPointList subList(int from, int to) {
        DataPointList result = new DataPointList(Arrays.copyOfRange(timeStamps, from, to),
                Arrays.copyOfRange(values, from, to));
        if (minThresholds != null) {
            result.minThresholds = Arrays.copyOfRange(minThresholds, from, to);
            result.maxThresholds = Arrays.copyOfRange(maxThresholds, from, to);
        }
        if (smoothValues != null) {
            result.smoothValues = Arrays.copyOfRange(smoothValues, from, to);
        }
        return result;
    }
}
