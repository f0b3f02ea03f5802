package com.vmware.vcops.platform.api.model.common.param.conditions;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.model.common.customgroup.rules.condition.StringCondition;
import com.vmware.vcops.platform.api.model.common.customgroup.rules.condition.ValueCondition;

import java.io.Serializable;

/**
 * A condition on the last value of one metric or property of a resource: a DoubleValueCondition
 * for numbers, a StringCondition for strings.
 */
public class MetricValueCondition implements Serializable {

    private static final long serialVersionUID = 1289441738230941874L;

    private final MetricKey metricKey;

    private final ValueCondition condition;

    public MetricValueCondition(MetricKey metricKey, ValueCondition condition) {
        this.metricKey = metricKey;
        this.condition = condition;
    }

    public MetricKey getMetricKey() {
        return metricKey;
    }

    /**
     * A null value is false. A value of the other kind than the condition (a string for a numeric
     * condition, a number for a string one) throws ClassCastException.
     */
    public boolean isTrue(Object value) {
        if (value == null) {
            return false;
        }
        if (condition instanceof DoubleValueCondition) {
            return ((DoubleValueCondition) condition).isTrue((Double) value);
        }
        if (condition instanceof StringCondition) {
            return condition.matches((String) value);
        }
        return condition.matches(value);
    }

    @Override
    public String toString() {
        return metricKey + " " + condition;
    }
}
