package com.galvarex.alive.common.dt.dtobject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.galvarex.alive.common.dataobject.DataPoint;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.Threshold;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.dt.DTType;

/**
 * The dynamic thresholds of one metric, as a DT plugin calculated them from its history: a band
 * (lower and upper threshold) for each of the equal slots of a cycle (such as the hours of a
 * week), repeated from startTime on. A value above the band violates it with event subclass
 * {@link #ABOVE_SUBCLASS}, one below with {@link #BELOW_SUBCLASS}.
 */
public class DTObject implements Serializable {

    private static final long serialVersionUID = 1650413389917260285L;

    /** event class of the violations of dynamic thresholds */
    public static final int EVENT_CLASS = 1;
    public static final int ABOVE_SUBCLASS = 1;
    public static final int BELOW_SUBCLASS = 2;

    /**
     * A violation alarms when its abnormality degree passes this: when its aggregated size is
     * beyond that of half of the past violations of the metric.
     */
    public static final double ABNORMALITY_DEGREE_ALERT_LIMIT = 0.5;

    /**
     * The sizes (aggregated distance from the band over time) of the past violations of the metric.
     */
    public static class Abnormality implements Serializable {

        private static final long serialVersionUID = -4210713880214416734L;

        private final double[] sortedSizes;

        public Abnormality(double[] sizes) {
            sortedSizes = sizes.clone();
            Arrays.sort(sortedSizes);
        }

        /** The share (0..1) of the past violations that were not larger than one of size w. */
        public double getAbnormalityDegree(double w) {
            if (sortedSizes.length == 0) {
                return 0;
            }
            int i = Arrays.binarySearch(sortedSizes, w);
            int notLarger = i >= 0 ? i + 1 : -i - 1;
            while (notLarger < sortedSizes.length && sortedSizes[notLarger] == w) {
                notLarger++;
            }
            return (double) notLarger / sortedSizes.length;
        }
    }

    private final int resourceId;
    private final int attrKeyId;
    private final DTType type;
    private final long startTime;
    private final long endTime;
    private final long cycle;
    private final double[] lowerThresholds;
    private final double[] upperThresholds;
    private Integer engineId;
    private Abnormality abnormality;

    /**
     * @param startTime start of the first cycle
     * @param endTime time of the last data the object was calculated from
     * @param cycle length of the cycle in ms, which the slots share equally
     * @param lowerThresholds lower threshold of each slot
     * @param upperThresholds upper threshold of each slot
     */
    public DTObject(int resourceId, int attrKeyId, DTType type, long startTime, long endTime, long cycle,
            double[] lowerThresholds, double[] upperThresholds) {
        if (lowerThresholds.length != upperThresholds.length || lowerThresholds.length == 0 || cycle <= 0) {
            throw new IllegalArgumentException("A DT object needs a positive cycle and one lower and one upper threshold a slot");
        }
        this.resourceId = resourceId;
        this.attrKeyId = attrKeyId;
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.cycle = cycle;
        this.lowerThresholds = lowerThresholds.clone();
        this.upperThresholds = upperThresholds.clone();
    }

    public int getResourceId() {
        return resourceId;
    }

    public int getAttrKeyId() {
        return attrKeyId;
    }

    public DTType getType() {
        return type;
    }

    public long getEndTime() {
        return endTime;
    }

    /** the id of the plugin that calculated the object */
    public Integer getEngineId() {
        return engineId;
    }

    public void setEngineId(Integer engineId) {
        this.engineId = engineId;
    }

    public Abnormality getAbnormalityObject() {
        return abnormality;
    }

    public void setAbnormalityObject(Abnormality abnormality) {
        this.abnormality = abnormality;
    }

    public double getAbnormalityDegreeAlertLimit() {
        return ABNORMALITY_DEGREE_ALERT_LIMIT;
    }

    /** The band of the slot that the time falls in. */
    public Threshold getThreshold(long time) {
        long offset = Math.floorMod(time - startTime, cycle);
        int slot = (int) (offset * lowerThresholds.length / cycle);
        return new Threshold(lowerThresholds[slot], upperThresholds[slot]);
    }

    /** The band at the time, or null where the plugin left it undefined (NaN). */
    public Threshold getValidThreshold(long time) {
        Threshold t = getThreshold(time);
        return Double.isNaN(t.getMinThreshold()) || Double.isNaN(t.getMaxThreshold()) ? null : t;
    }

    /** Sets the band of each point of the list from startTime (inclusive) to endTime (exclusive); null leaves a side open. */
    public void getThresholds(DataPointList dpList, Long startTime, Long endTime) {
        DataPoint dp = dpList.begin();
        while (dp.next()) {
            long time = dp.getTimeStamp();
            if ((startTime == null || time >= startTime) && (endTime == null || time < endTime)) {
                Threshold t = getThreshold(time);
                dp.setThreshold(t.getMinThreshold(), t.getMaxThreshold());
            }
        }
    }

    /** The event subclasses that the object's violations carry, each with its order. */
    public Map<Integer, Integer> getReturnedSubclasses() {
        Map<Integer, Integer> subclasses = new HashMap<Integer, Integer>();
        subclasses.put(ABOVE_SUBCLASS, 0);
        subclasses.put(BELOW_SUBCLASS, 1);
        return subclasses;
    }

    /** The violation event of a value outside the band at the time, or null for one within it. */
    public EventBase checkForViolation(long time, double value) {
        Threshold t = getValidThreshold(time);
        if (t == null || (value <= t.getMaxThreshold() && value >= t.getMinThreshold())) {
            return null;
        }
        boolean above = value > t.getMaxThreshold();
        ValueEvent event = new ValueEvent();
        event.setEventClass(EVENT_CLASS);
        event.setEventSubclass(above ? ABOVE_SUBCLASS : BELOW_SUBCLASS);
        event.setStartDate(time);
        // operator 1 is "greater than", 3 "less than"
        event.setNumericViolation(value, above ? 1 : 3, above ? t.getMaxThreshold() : t.getMinThreshold(), attrKeyId, null);
        return event;
    }
}
