/*
 * Records a string property value with the string threshold it was compared against under the
 * inherited operator, and prints both.
 */
package com.vmware.vcops.common.violation;

import com.galvarex.alive.common.adapter3.MetricKey;

/**
 * A string value (a property) that violated a string condition.
 */
public class StringViolation extends MetricViolation {

    private static final long serialVersionUID = 8853392750184937651L;

    private final String value;
    private final String threshold;

    public StringViolation(String value, int operator, String threshold, Integer metricKeyId, MetricKey metricKey) {
        super(operator, metricKeyId, metricKey);
        this.value = value;
        this.threshold = threshold;
    }

    public String getValue() {
        return value;
    }

    public String getThreshold() {
        return threshold;
    }

    @Override
    public String toString() {
        // Both strings are quoted so empty or space-padded values stay visible; operator 5 prints
        // as ==, and operator 7 prints as op7.
        return getMetricKey() + ": '" + value + "' " + operatorText(getOperator()) + " '" + threshold + "'";
    }
}
