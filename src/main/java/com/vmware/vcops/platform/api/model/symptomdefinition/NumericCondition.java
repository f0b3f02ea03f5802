package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomDoubleThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;

/** A condition that compares a numeric value with a threshold value. */
public class NumericCondition extends Condition {

    private static final long serialVersionUID = 1L;

    private Double value;
    private final Double definitionValue;

    public NumericCondition(Constants.ConditionTypeEnum type, MetricKey key, int operator, boolean instanced, Double value) {
        super(type, key, operator, instanced);
        this.value = value;
        this.definitionValue = value;
    }

    /** The threshold in force: the policy's when it sets one, else the definition's. */
    public Double getValue() {
        return value;
    }

    @Override
    protected boolean applyThreshold(SymptomThreshold setting) {
        if (setting == null) {
            value = definitionValue;
            return true;
        }
        if (setting instanceof SymptomDoubleThreshold) {
            value = ((SymptomDoubleThreshold) setting).getVal();
            return true;
        }
        return false;
    }
}
