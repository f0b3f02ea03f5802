package com.vmware.vcops.platform.metric.capacity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The current capacity metric values of one resource, by metric key, as of a timestamp.
 */
public class CapacityMetricData implements Serializable {

    private static final long serialVersionUID = -6279018232414671158L;

    private final long timestamp;
    private final Map<String, Double> values = new HashMap<String, Double>();

    public CapacityMetricData(long timestamp, Map<String, Double> values) {
        this.timestamp = timestamp;
        this.values.putAll(values);
    }

    @Override
    public String toString() {
        return "CapacityMetricData[" + timestamp + ": " + values + "]";
    }
}
