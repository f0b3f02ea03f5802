package com.galvarex.alive.common.adapter3;

import java.io.Serializable;

/**
 * One sample of a metric or property: its key, the metric id once the key is bound, the time and a numeric
 * or a string value. A string value is replaced by its number (setValue) before the sample is stored.
 */
public class MetricData implements Serializable {

    private static final long serialVersionUID = 8260434961458124337L;
    private final MetricKey metricKey;
    private Integer metricId;
    private final long timestamp;
    private Double value;
    private String stringValue;

    public MetricData(MetricKey metricKey, long timestamp, double value) {
        this.metricKey = metricKey;
        this.timestamp = timestamp;
        this.value = value;
    }

    public MetricKey getMetricKey() {
        return metricKey;
    }

    public Integer getMetricId() {
        return metricId;
    }

    public void setMetricId(Integer metricId) {
        this.metricId = metricId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    /** null for a numeric sample */
    public String getStringValue() {
        return stringValue;
    }

    @Override
    public String toString() {
        return metricKey + "@" + timestamp + "=" + (stringValue != null ? stringValue : value);
    }
}
