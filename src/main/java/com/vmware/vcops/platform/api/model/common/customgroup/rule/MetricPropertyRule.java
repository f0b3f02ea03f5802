/*
 * A custom group rule that matches on one metric or property key and a value condition. Its
 * equality uses RelationshipRule's null-aware equal helper.
 */
package com.vmware.vcops.platform.api.model.common.customgroup.rule;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.model.common.customgroup.rules.condition.ValueCondition;

/**
 * Keeps the resources whose last value of a metric or property matches valueCondition.
 */
public class MetricPropertyRule extends Rule {

    private static final long serialVersionUID = 4709150985012245321L;

    public final MetricKey metricKey;

    public final ValueCondition valueCondition;

    public MetricPropertyRule(MetricKey metricKey, ValueCondition valueCondition) {
        this.metricKey = metricKey;
        this.valueCondition = valueCondition;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MetricPropertyRule)) {
            return false;
        }
        MetricPropertyRule other = (MetricPropertyRule) obj;
        // Both the key and the condition must match, and two nulls count as a match.
        return RelationshipRule.equal(metricKey, other.metricKey) && RelationshipRule.equal(valueCondition, other.valueCondition);
    }

    @Override
    public int hashCode() {
        // Hashes the text form, so equal rules hash alike only when the toString of the key and of
        // the condition agree with their equals.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "metric " + metricKey + " " + valueCondition;
    }
}
