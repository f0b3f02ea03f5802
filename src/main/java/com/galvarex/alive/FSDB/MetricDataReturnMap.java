/*
 * Maps a long metric id to its MetricDataReturn. addMetric is protected, so entries are added
 * through it only from this package or subclasses.
 */
package com.galvarex.alive.FSDB;

import java.util.HashMap;

public class MetricDataReturnMap extends HashMap<Long,MetricDataReturn> {

    private static final long serialVersionUID = -4455984398185214333L;

    protected void addMetric(long metricID, MetricDataReturn metricData){
        // Checked only with assertions enabled. A repeated metric id replaces the earlier entry.
        assert(metricData != null);
        this.put(metricID, metricData);
    }
}
