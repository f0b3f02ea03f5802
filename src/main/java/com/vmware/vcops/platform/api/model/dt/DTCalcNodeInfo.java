/*
 * Tracks one node's dynamic threshold calculation across runs. dtCalcStarted opens a run by
 * resetting the progress and timing figures, incrementResourceCount advances progress during it,
 * and dtCalcFinished copies the current figures into the last-run fields and sets the state back
 * to ready. The copy constructor makes a snapshot whose progress object and time list are separate
 * from the source's. DTProgress turns counts into a capped percentage, and DTTimeInfoList keeps at
 * most ten timings, slowest first.
 */
package com.vmware.vcops.platform.api.model.dt;

import com.galvarex.alive.common.util.CommonConstants.DTCalculationControlReturnState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The progress and timing of the dynamic threshold calculation on one node: its state, how many
 * of its resources are done, where the time went, and the figures of the run before.
 */
public class DTCalcNodeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A new instance starts ready for a run; only setState and dtCalcFinished change the state
     * here.
     */
    private DTCalculationControlReturnState state = DTCalculationControlReturnState.READY_FOR_NEW_DT_CALCULATION;
    /**
     * Final, so the copy constructor and dtCalcStarted update its counts in place instead of
     * replacing the object.
     */
    private final DTProgress dtProgress = new DTProgress();
    private long startTime;
    private long lastStartTime;
    private long lastFinishTime;
    private long fsdbReadTime;
    private long dtObjectSaveTime;
    private long dtHistorySaveTime;
    /**
     * totalDTObjects and dtEnabledMetricsCount come from setters; dtCalcStarted does not reset
     * them, so they keep their previous values until set again.
     */
    private long totalDTObjects;
    private long lastTotalDTObjects;
    private long dtEnabledMetricsCount;
    private long lastDtEnabledMetricsCount;
    /**
     * Replaced with a fresh list at each run start, so a reference taken earlier keeps the old
     * run's entries.
     */
    private DTTimeInfoList timeInfoList = new DTTimeInfoList();

    public DTCalcNodeInfo() {
    }

    public DTCalcNodeInfo(DTCalcNodeInfo other) {
        this.state = other.state;
        // Copies the counts into this instance's own progress object, so later increments on
        // either instance do not affect the other.
        this.dtProgress.setProcessed(other.dtProgress);
        this.startTime = other.startTime;
        this.lastStartTime = other.lastStartTime;
        this.lastFinishTime = other.lastFinishTime;
        this.fsdbReadTime = other.fsdbReadTime;
        this.dtObjectSaveTime = other.dtObjectSaveTime;
        this.dtHistorySaveTime = other.dtHistorySaveTime;
        this.totalDTObjects = other.totalDTObjects;
        this.lastTotalDTObjects = other.lastTotalDTObjects;
        this.dtEnabledMetricsCount = other.dtEnabledMetricsCount;
        this.lastDtEnabledMetricsCount = other.lastDtEnabledMetricsCount;
        // Builds a new list of the same entries; sharing the entries is harmless because their
        // fields are final.
        this.timeInfoList = new DTTimeInfoList(other.timeInfoList);
    }

    /** A run starts over the given resources: the progress and the timings start from zero. */
    public void dtCalcStarted(long startTime, int resourceCount) {
        this.startTime = startTime;
        // The total comes from the caller; with zero resources the percentage reads 100 at once.
        dtProgress.totalResourcesCount = resourceCount;
        dtProgress.processedResourcesCount = 0;
        // Timing sums restart at zero each run, while the last-run fields keep the previous run's
        // figures until dtCalcFinished overwrites them.
        fsdbReadTime = 0;
        dtObjectSaveTime = 0;
        dtHistorySaveTime = 0;
        timeInfoList = new DTTimeInfoList();
    }

    /** A run ends: its figures become those of the last run and a new run may start. */
    public void dtCalcFinished(long finishTime) {
        // startTime must still hold this run's start, set by dtCalcStarted; without that call,
        // whatever start time was last set is recorded.
        lastStartTime = startTime;
        lastFinishTime = finishTime;
        lastTotalDTObjects = totalDTObjects;
        lastDtEnabledMetricsCount = dtEnabledMetricsCount;
        // Progress counts are left untouched, so the finished run's percentage can still be read
        // until the next start.
        state = DTCalculationControlReturnState.READY_FOR_NEW_DT_CALCULATION;
    }

    /** Counts resources as done (calculated or skipped). */
    public void incrementResourceCount(int count) {
        // No upper bound is kept here; counting past the total is capped later in
        // getCalculationPercentage.
        dtProgress.processedResourcesCount += count;
    }

    public double getCalculationPercentage() {
        return dtProgress.getCalculationPercentage();
    }

    public DTCalculationControlReturnState getState() {
        return state;
    }

    public void setState(DTCalculationControlReturnState state) {
        this.state = state;
    }

    public DTProgress getDTProgress() {
        return dtProgress;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getLastStartTime() {
        return lastStartTime;
    }

    public void setLastStartTime(long lastStartTime) {
        this.lastStartTime = lastStartTime;
    }

    public long getLastFinishTime() {
        return lastFinishTime;
    }

    public void setLastFinishTime(long lastFinishTime) {
        this.lastFinishTime = lastFinishTime;
    }

    public long getFsdbReadTime() {
        return fsdbReadTime;
    }

    public void setFsdbReadTime(long fsdbReadTime) {
        this.fsdbReadTime = fsdbReadTime;
    }

    public long getDTObjectSaveTime() {
        return dtObjectSaveTime;
    }

    public void setDTObjectSaveTime(long dtObjectSaveTime) {
        this.dtObjectSaveTime = dtObjectSaveTime;
    }

    public long getDTHistorySaveTime() {
        return dtHistorySaveTime;
    }

    public void setDTHistorySaveTime(long dtHistorySaveTime) {
        this.dtHistorySaveTime = dtHistorySaveTime;
    }

    public long getTotalDTObjects() {
        return totalDTObjects;
    }

    public void setTotalDTObjects(long totalDTObjects) {
        this.totalDTObjects = totalDTObjects;
    }

    public long getLastTotalDTObjects() {
        return lastTotalDTObjects;
    }

    public void setLastTotalDTObjects(long lastTotalDTObjects) {
        this.lastTotalDTObjects = lastTotalDTObjects;
    }

    public long getDtEnabledMetricsCount() {
        return dtEnabledMetricsCount;
    }

    public void setDtEnabledMetricsCount(long dtEnabledMetricsCount) {
        this.dtEnabledMetricsCount = dtEnabledMetricsCount;
    }

    public long getLastDtEnabledMetricsCount() {
        return lastDtEnabledMetricsCount;
    }

    public void setLastDtEnabledMetricsCount(long lastDtEnabledMetricsCount) {
        this.lastDtEnabledMetricsCount = lastDtEnabledMetricsCount;
    }

    public DTTimeInfoList getTimeInfoList() {
        return timeInfoList;
    }

    public void setTimeInfoList(DTTimeInfoList timeInfoList) {
        this.timeInfoList = timeInfoList;
    }

    /** How many of the resources of a run are done. */
    public static class DTProgress implements Serializable {

        private static final long serialVersionUID = 1L;

        private int totalResourcesCount;
        private int processedResourcesCount;

        public int getTotalResourcesCount() {
            return totalResourcesCount;
        }

        public int getProcessedResourcesCount() {
            return processedResourcesCount;
        }

        /** Takes the counts of another progress. */
        public void setProcessed(DTProgress other) {
            this.totalResourcesCount = other.totalResourcesCount;
            this.processedResourcesCount = other.processedResourcesCount;
        }

        /** Done in percent; 100 when there is nothing to do. */
        public double getCalculationPercentage() {
            // A total of zero or less counts as complete, which also avoids dividing by zero.
            if (totalResourcesCount <= 0) {
                return 100;
            }
            // Double arithmetic keeps fractions, e.g. 3 of 8 gives 37.5, and overcounting such as
            // 10 of 8 is capped at 100.
            return Math.min(100.0, 100.0 * processedResourcesCount / totalResourcesCount);
        }
    }

    /** The time the calculation of one metric of one resource took (ms). */
    public static class DTTimeInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int resourceId;
        private final int attrKeyId;
        private final long elapsedTime;

        public DTTimeInfo(int resourceId, int attrKeyId, long elapsedTime) {
            this.resourceId = resourceId;
            this.attrKeyId = attrKeyId;
            this.elapsedTime = elapsedTime;
        }

        @Override
        public String toString() {
            // E.g. resourceId 12, attrKeyId 7 and 350 elapsed print as 12/7: 350 ms.
            return resourceId + "/" + attrKeyId + ": " + elapsedTime + " ms";
        }
    }

    /** The slowest calculations of a run, slowest first. */
    public static class DTTimeInfoList implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Cap on kept entries; update relies on the list being sorted, so the entry at the last
         * index is the fastest kept.
         */
        private static final int MAX_SIZE = 10;

        private static final Comparator<DTTimeInfo> SLOWEST_FIRST = new Comparator<DTTimeInfo>() {
            @Override
            public int compare(DTTimeInfo a, DTTimeInfo b) {
                // Comparing b to a gives descending elapsed time; Long.compare avoids the overflow
                // that subtracting longs could cause.
                return Long.compare(b.elapsedTime, a.elapsedTime);
            }
        };

        private final List<DTTimeInfo> timeInfos = new ArrayList<DTTimeInfo>();

        public DTTimeInfoList() {
        }

        public DTTimeInfoList(DTTimeInfoList other) {
            // Copies the entries into a new list, so later updates to either list stay separate.
            timeInfos.addAll(other.timeInfos);
        }

        /** Keeps the calculation when it is among the slowest seen. */
        public void update(DTTimeInfo timeInfo) {
            // Once full, an entry no slower than the current tenth is dropped without sorting, so
            // ties keep the older one; with the tenth at 200 ms, a 200 ms entry is ignored and a
            // 250 ms entry goes in.
            if (timeInfos.size() == MAX_SIZE && timeInfos.get(MAX_SIZE - 1).elapsedTime >= timeInfo.elapsedTime) {
                return;
            }
            timeInfos.add(timeInfo);
            // Re-sorting after each add keeps the list slowest first, which the check above and
            // the trim below both depend on.
            Collections.sort(timeInfos, SLOWEST_FIRST);
            if (timeInfos.size() > MAX_SIZE) {
                // Index MAX_SIZE is the eleventh entry, the fastest after sorting, so removing it
                // brings the list back to ten.
                timeInfos.remove(MAX_SIZE);
            }
        }

        @Override
        public String toString() {
            return timeInfos.toString();
        }
    }
}
