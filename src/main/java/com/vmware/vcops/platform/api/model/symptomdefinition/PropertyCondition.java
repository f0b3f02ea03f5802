/*
 * A property condition built on StringCondition, which holds the numeric or string threshold and
 * its policy overrides. This class only fixes the type to CONDITION_PROPERTY and records the
 * threshold type and target key.
 */
package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.galvarex.alive.common.adapter3.MetricKey;

/** A property compared with a fixed value (STATIC) or with another metric or property. */
public class PropertyCondition extends StringCondition {

    private static final long serialVersionUID = 1L;

    private final Constants.ThresholdTypeEnum thresholdType;

    public PropertyCondition(MetricKey key, int operator, boolean instanced, Constants.ValueTypeEnum valueType,
            Double value, String stringValue, Constants.ThresholdTypeEnum thresholdType, MetricKey targetKey) {
        super(Constants.ConditionTypeEnum.CONDITION_PROPERTY, key, operator, instanced, valueType, value, stringValue);
        this.thresholdType = thresholdType;
        // The target key is stored on Condition, which offers no public setter for it.
        setTargetKey(targetKey);
    }

    public Constants.ThresholdTypeEnum getThresholdType() {
        return thresholdType;
    }
}
