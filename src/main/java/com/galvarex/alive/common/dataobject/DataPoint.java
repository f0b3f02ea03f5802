package com.galvarex.alive.common.dataobject;

/**
 * Cursor over a {@link DataPointList}, got from {@link DataPointList#begin()}. It stands before the first
 * point; each next() moves it to the following point. Its setters write through to the list.
 */
public class DataPoint {
    private final DataPointList list;
    private int index = -1;

    DataPoint(DataPointList list) {
        this.list = list;
    }

    /** moves to the next point; false when there is none */
    public boolean next() {
        if (index < list.length()) {
            index++;
        }
        return index < list.length();
    }

    public long getTimeStamp() {
        return list.getTimeStamps()[index];
    }

    public void setTimeStamp(long timeStamp) {
        list.getTimeStamps()[index] = timeStamp;
    }

    public double getValue() {
        return list.getValues()[index];
    }

    public void setValue(double value) {
        list.getValues()[index] = value;
    }

    public double getMinThreshold() {
        return list.getMinThresholds()[index];
    }

    public double getMaxThreshold() {
        return list.getMaxThresholds()[index];
    }

    /** sets the thresholds of this point; the list gets threshold arrays when it has none */
    public void setThreshold(double minThreshold, double maxThreshold) {
        if (list.getMinThresholds() == null) {
            list.createThreshold();
        }
        list.getMinThresholds()[index] = minThreshold;
        list.getMaxThresholds()[index] = maxThreshold;
    }
}
