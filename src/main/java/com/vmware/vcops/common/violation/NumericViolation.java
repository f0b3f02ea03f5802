/*
 * Records a numeric metric value with the operator and threshold it was compared against, and
 * gives its distance from the threshold and a readable text.
 */
package com.vmware.vcops.common.violation;

import com.galvarex.alive.common.adapter3.MetricKey;

/**
 * A numeric value that violated a numeric threshold.
 */
public class NumericViolation extends MetricViolation {

    private static final long serialVersionUID = -1622416393407513361L;

    private final double value;
    private final double threshold;

    public NumericViolation(double value, int operator, double threshold, Integer metricKeyId, MetricKey metricKey) {
        super(operator, metricKeyId, metricKey);
        this.value = value;
        this.threshold = threshold;
    }

    public double getValue() {
        return value;
    }

    public double getThreshold() {
        return threshold;
    }

    /** How far the value lies from the threshold. */
    public double getViolationSize() {
        // Absolute, so the direction is lost: value 95 against threshold 80 and value 65 against
        // threshold 80 both give 15.
        return Math.abs(value - threshold);
    }

    @Override
    public String toString() {
        return getMetricKey() + ": " + value + " " + operatorText(getOperator()) + " " + threshold;
    }
}
