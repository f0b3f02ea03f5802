/*
 * Keeps an in-memory time series per resource id, trimmed to a rolling six-hour window measured
 * from the wall clock at each call. preloadCache replaces a resource's series, updateCache inserts
 * or overwrites one point while keeping timestamps ascending, and getWeatherMapData copies the
 * points within a requested range. Every read and write of the map, and of the arrays inside each
 * entry, happens while holding the map's monitor.
 */
package com.galvarex.analytics.vm;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.TimeRange;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Cached map of resourceId to array of <time,value> pairs.
 * There are data for last 6h.
 */
public class WeatherMapCache {
    private static final Logger logger = Logger.getLogger(WeatherMapCache.class);

    /**
     * 6 × 60 × 60 × 1000 milliseconds.
     */
    public static final long TIME_RANGE_IN_MILLISECONDS = 21600000L; // 6 hours

    /**
     * Parallel arrays of equal length, kept in ascending timestamp order. updateCache replaces
     * them with new arrays or overwrites a single value in place.
     */
    public static class DataPoints {
        public final int resourceId;
        public long[] timestamps;
        public double[] values;

        public DataPoints(int resourceId, long[] timestamps, double[] values) {
            this.resourceId = resourceId;
            this.timestamps = timestamps;
            this.values = values;
        }
    }

    /**
     * TreeMap is not thread-safe by itself, so every access below synchronizes on this instance.
     */
    private final Map<Integer, DataPoints> cachedDataPoints = new TreeMap<>();

    /**
     * Returns the time range ending now and covering the last 6 hours.
     */
    private static TimeRange getTimeRange() {
        long endTime = System.currentTimeMillis();
        long startTime = endTime - TIME_RANGE_IN_MILLISECONDS;

        return new TimeRange(startTime, endTime);
    }

    /**
     * Preloads cache with existing data points.
     * Data points are assumed to be sorted by timestamp.
     */
    public void preloadCache(int resourceId, long[] timestamps, double[] values) {
        // These checks only run when assertions are enabled; otherwise mismatched arrays are
        // stored as given.
        assert timestamps != null;
        assert values != null;
        assert timestamps.length == values.length;

        // Preserve only data points from requested time range.
        TimeRange tm = getTimeRange();
        // Trimming happens only when the first point is older than the window, which relies on the
        // input being sorted. The code counts first, then copies. For example, with the window
        // starting at 100, [90, 95, 120, 130] becomes [120, 130].
        if (timestamps.length > 0 && timestamps[0] < tm.startTime) {
            int len = 0;
            for (int i = 0; i < timestamps.length; i++) {
                if (timestamps[i] >= tm.startTime) {
                    len++;
                }
            }
            long[] tmpTimes = new long[len];
            double[] tmpValues = new double[len];
            int j = 0;
            for (int i = 0; i < timestamps.length; i++) {
                if (timestamps[i] >= tm.startTime) {
                    tmpTimes[j] = timestamps[i];
                    tmpValues[j] = values[i];
                    j++;
                }
            }
            assert j == len;
            timestamps = tmpTimes;
            values = tmpValues;
        }

        synchronized (cachedDataPoints) {
            // Replaces any existing series for this resource instead of merging with it.
            cachedDataPoints.put(resourceId, new DataPoints(resourceId, timestamps, values));
        }
        if (logger.isDebugEnabled()) {
            String msg = "";
            if (timestamps.length > 0) {
                msg = ", from " + new Date(timestamps[0]) + " to " + new Date(timestamps[timestamps.length - 1]);
            }
            logger.debug("Preloaded WeatherMapCache for resourceId=" + resourceId +
                    ", length=" + values.length +
                    msg);
        }
    }

    /**
     * Updates cache with a single data point.
     */
    public void updateCache(int resourceId, long timestamp, double value) {
        TimeRange tm = getTimeRange();
        // Points older than the window are dropped, while points with future timestamps are
        // accepted.
        if (timestamp < tm.startTime) {
            if (logger.isDebugEnabled()) {
                logger.debug("Received outdated data point (received time=" + timestamp +
                        ", start time=" + tm.startTime + ", end time=" + tm.endTime +
                        ", skipping this data point.");
            }
            return;
        }

        synchronized (cachedDataPoints) {
            DataPoints dp = cachedDataPoints.get(resourceId);
            if (dp != null) {
                long[] timestamps = dp.timestamps;
                double[] values = dp.values;
                // The count starts at 1 for the new point and adds each existing point still
                // inside the window. A point with an equal timestamp is overwritten in place and
                // the method returns early, with no trimming.
                int len = 1;
                for (int i = 0; i < timestamps.length; i++) {
                    if (timestamps[i] == timestamp) {
                        // data point overwrite
                        values[i] = value;
                        if (logger.isDebugEnabled()) {
                            logger.debug("Overwritten data point for resourceId=" + resourceId +
                                    ", length=" + dp.values.length);
                        }
                        return;
                    }
                    if (timestamps[i] >= tm.startTime) {
                        len++;
                    }
                }
                long[] tmpTimes = new long[len];
                double[] tmpValues = new double[len];
                boolean insert = true;
                int j = 0;
                for (int i = 0; i < timestamps.length; i++) {
                    // Puts the new point just before the first larger timestamp. Example with
                    // window start 15: [10, 20, 30] plus 25 gives len 3, 10 is dropped, 20 is
                    // copied, 25 is inserted before 30, and the result is [20, 25, 30].
                    if (insert && timestamp < timestamps[i]) {
                        // insert new data point in a sorted list
                        insert = false;
                        tmpTimes[j] = timestamp;
                        tmpValues[j] = value;
                        j++;
                    }
                    if (timestamps[i] >= tm.startTime) {
                        // copy existing data point if it is within requested time range
                        tmpTimes[j] = timestamps[i];
                        tmpValues[j] = values[i];
                        j++;
                    }
                }
                // No existing timestamp was larger, so the new point goes at the end.
                if (insert) {
                    tmpTimes[j] = timestamp;
                    tmpValues[j] = value;
                    j++;
                }
                assert j == len;
                dp.timestamps = tmpTimes;
                dp.values = tmpValues;
            } else {
                // first data point
                long[] timestamps = new long[] { timestamp };
                double[] values = new double[] { value };

                dp = new DataPoints(resourceId, timestamps, values);
                cachedDataPoints.put(resourceId, dp);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Updated WeatherMapCache for resourceId=" + resourceId +
                        ", length=" + dp.values.length);
            }
        }
    }

    /**
     * Returns data points for each requested resource in a given interval of time.
     *
     * @param resourceIds requested list of resourceIds
     * @param startTime time interval start
     * @param endTime time interval end
     * @return DataPointList if exists, otherwise absent
     */
    public Map<Integer, DataPointList> getWeatherMapData(Collection<Integer> resourceIds, long startTime, long endTime) {
        if (logger.isInfoEnabled()) {
            logger.info("get weather map data for " + resourceIds.size() + " resources, " +
                    "startTime=" + startTime + " " + new Date(startTime) +
                    ", endTime=" + endTime + " " + new Date(endTime));
        }

        // Resources without a cached entry are left out of the result, while cached resources with
        // no points in range map to an empty list. Both bounds are inclusive.
        Map<Integer, DataPointList> result = new HashMap<>(resourceIds.size());
        synchronized (cachedDataPoints) {
            for (Integer resourceId : resourceIds) {
                DataPoints dp = cachedDataPoints.get(resourceId);
                // data may not yet be fetched
                if (dp != null) {
                    long[] timestamps = dp.timestamps;
                    double[] values = dp.values;
                    // Preserve only data points from the requested time range.
                    int len = 0;
                    for (int i = 0; i < timestamps.length; i++) {
                        if (timestamps[i] >= startTime && timestamps[i] <= endTime) {
                            len++;
                        }
                    }
                    // The result gets new arrays, so it does not share storage with entries that
                    // updateCache later changes.
                    long[] tmpTimes = new long[len];
                    double[] tmpValues = new double[len];
                    int j = 0;
                    for (int i = 0; i < timestamps.length; i++) {
                        if (timestamps[i] >= startTime && timestamps[i] <= endTime) {
                            tmpTimes[j] = timestamps[i];
                            tmpValues[j] = values[i];
                            j++;
                        }
                    }
                    assert j == len;
                    assert len == 0 || tmpTimes[0] >= startTime;
                    assert len == 0 || tmpTimes[len - 1] <= endTime;

                    result.put(resourceId, new DataPointList(tmpTimes, tmpValues));
                    if (logger.isDebugEnabled()) {
                        String msg = "";
                        if (len > 0) {
                            msg = ", from " + new Date(tmpTimes[0]) + " to " + new Date(tmpTimes[len - 1]);
                        }
                        logger.debug("Adding " + len + " data points to result for resourceId=" + resourceId + msg);
                    }
                }
            }
        }

        if (logger.isInfoEnabled()) {
            logger.info("return weather map data for " + result.size() + " of " + resourceIds.size() + " resources.");
        }
        return result;
    }
}
