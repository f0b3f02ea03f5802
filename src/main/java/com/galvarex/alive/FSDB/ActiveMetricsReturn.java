/*
 * Holds per-resource results keyed by an integer resource id, each one an ActiveMetricsData bundle
 * of metric id, time and value arrays. Only code in this package can create the container, because
 * its constructor is package-private. Entries are then added through addActiveMetricsData, and
 * callers read them back through the live map that the getter returns.
 */
package com.galvarex.alive.FSDB;

import java.util.HashMap;
import java.util.Map;

public class ActiveMetricsReturn {
    private Map<Integer, ActiveMetricsData> activeMetricsDataMap;

    ActiveMetricsReturn() {
        activeMetricsDataMap = new HashMap<Integer, ActiveMetricsData>();
    }

    public void addActiveMetricsData(int resId, int[] metricsId, long[] time, double[] value) {
        // A second call with the same resId replaces the earlier bundle, and the arrays are stored
        // as given, not copied.
        activeMetricsDataMap.put(resId, new ActiveMetricsData(metricsId, time, value));
    }

    public Map<Integer, ActiveMetricsData> getActiveMetricsDataMap() {
        return activeMetricsDataMap;
    }

    public static class ActiveMetricsData {
        public final int[] metricId;
        public final long[] time;
        public final double[] value;

        public ActiveMetricsData(int[] metricId) {
            // Leaves time and value null, so readers must check those two arrays before use.
            this(metricId, null, null);
        }

        public ActiveMetricsData(int[] metricId, long[] time, double[] value) {
            this.metricId = metricId;
            this.time = time;
            this.value = value;
        }

    }
}
