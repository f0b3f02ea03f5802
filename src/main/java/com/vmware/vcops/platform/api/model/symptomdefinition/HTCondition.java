package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.galvarex.alive.common.adapter3.MetricKey;

/**
 * A hard threshold: the metric compared with a fixed value (STATIC) or with another metric or
 * property (the target key).
 */
public class HTCondition extends StringCondition {

    private static final long serialVersionUID = 1L;

    private final Constants.ThresholdTypeEnum thresholdType;

    public HTCondition(MetricKey key, int operator, boolean instanced, Constants.ValueTypeEnum valueType, Double value,
            String stringValue, Constants.ThresholdTypeEnum thresholdType, MetricKey targetKey) {
        super(Constants.ConditionTypeEnum.CONDITION_HT, key, operator, instanced, valueType, value, stringValue);
        this.thresholdType = thresholdType;
        setTargetKey(targetKey);
    }

    public Constants.ThresholdTypeEnum getThresholdType() {
        return thresholdType;
    }
}
