/*
 * Carries an array of metric ids, which is null until setMetricID stores one; the array is kept as
 * given, not copied.
 */
package com.galvarex.alive.FSDB;

public class AvailableMetricsReturn {
    private long[] metricID = null;

    public long[] getMetricID() {
        return metricID;
    }

    public void setMetricID(long[] metricID) {
        this.metricID = metricID;
    }

}
