package com.vmware.vcops.common.violation;

import com.galvarex.alive.common.adapter3.MetricKey;

/**
 * A violation of a condition on one metric: the operator and the metric (its id, null when
 * unknown, and its key).
 */
public abstract class MetricViolation extends Violation {

    private static final long serialVersionUID = 3307046186913545126L;

    private final int operator;
    private final Integer metricKeyId;
    private final MetricKey metricKey;

    protected MetricViolation(int operator, Integer metricKeyId, MetricKey metricKey) {
        this.operator = operator;
        this.metricKeyId = metricKeyId;
        this.metricKey = metricKey;
    }

    @Override
    public int getOperator() {
        return operator;
    }

    public Integer getMetricKeyId() {
        return metricKeyId;
    }

    public MetricKey getMetricKey() {
        return metricKey;
    }
}
