/*
 * Wraps the MetricViolation of a comparison symptom's left-hand metric and adds the target metric,
 * whose value served as the threshold; the operator and the metric key are taken from the wrapped
 * violation.
 */
package com.vmware.vcops.common.violation;

import com.galvarex.alive.common.adapter3.MetricKey;

/**
 * A violation of a comparison symptom: the violation of its left-hand metric, whose threshold is
 * the value of the right-hand (target) metric.
 */
public class ComparisonSymptomViolation extends Violation {

    private static final long serialVersionUID = 4461830264093772645L;

    private final MetricViolation metricViolation;
    private final Integer targetMetricKeyId;
    private final MetricKey targetMetricKey;

    public ComparisonSymptomViolation(MetricViolation metricViolation, Integer targetMetricKeyId, MetricKey targetMetricKey) {
        this.metricViolation = metricViolation;
        this.targetMetricKeyId = targetMetricKeyId;
        this.targetMetricKey = targetMetricKey;
    }

    public MetricViolation getMetricViolation() {
        return metricViolation;
    }

    @Override
    public int getOperator() {
        // Delegated, so this class stores no operator of its own and always reports the wrapped
        // violation's one.
        return metricViolation.getOperator();
    }

    public MetricKey getMetricKey() {
        return metricViolation.getMetricKey();
    }

    public Integer getTargetMetricKeyId() {
        return targetMetricKeyId;
    }

    public MetricKey getTargetMetricKey() {
        return targetMetricKey;
    }

    @Override
    public String toString() {
        // The wrapped violation's own text comes first, so a NumericViolation inside shows value,
        // operator and threshold, and the target key follows in parentheses.
        return metricViolation + " (" + targetMetricKey + ")";
    }
}
