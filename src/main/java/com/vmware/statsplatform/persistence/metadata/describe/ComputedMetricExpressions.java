package com.vmware.statsplatform.persistence.metadata.describe;

import com.galvarex.alive.common.adapter3.MetricKey;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Computed metric expressions by metric key, read from their text form.
 */
public class ComputedMetricExpressions {

    private static final Logger logger = Logger.getLogger(ComputedMetricExpressions.class);

    public final Map<MetricKey, String> metricExpressions = new HashMap<MetricKey, String>();

    /**
     * Entries whose key does not read as a metric key are left out.
     */
    public ComputedMetricExpressions(Map<String, String> expressions) {
        if (expressions == null) {
            return;
        }
        for (Map.Entry<String, String> entry : expressions.entrySet()) {
            MetricKey metricKey = MetricKey.parseMetricKey(entry.getKey());
            if (metricKey == null) {
                logger.warn("skipping computed metric with unreadable key " + entry.getKey());
            } else {
                metricExpressions.put(metricKey, entry.getValue());
            }
        }
    }
}
