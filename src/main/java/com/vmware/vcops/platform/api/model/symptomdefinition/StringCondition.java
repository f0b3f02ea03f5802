/*
 * Adds a string threshold to NumericCondition, and the value type given at construction decides
 * which of the two thresholds a policy setting may replace. Both definition values are kept, so a
 * null setting restores whichever one is in use.
 */
package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomStringThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;

/**
 * A condition whose threshold is a number or a string, as its value type says.
 */
public class StringCondition extends NumericCondition {

    private static final long serialVersionUID = 1L;

    private final Constants.ValueTypeEnum valueType;
    private String stringValue;
    private final String definitionStringValue;

    public StringCondition(Constants.ConditionTypeEnum type, MetricKey key, int operator, boolean instanced,
            Constants.ValueTypeEnum valueType, Double value, String stringValue) {
        super(type, key, operator, instanced, value);
        this.valueType = valueType;
        this.stringValue = stringValue;
        // Stays unchanged so that a null setting can restore the string after a policy override.
        this.definitionStringValue = stringValue;
    }

    public Constants.ValueTypeEnum getValueType() {
        return valueType;
    }

    public String getStringValue() {
        return stringValue;
    }

    @Override
    protected boolean applyThreshold(SymptomThreshold setting) {
        // Any value type other than STRING, including null, takes the numeric path, where a
        // SymptomDoubleThreshold changes the value and a string setting is refused.
        if (valueType != Constants.ValueTypeEnum.STRING) {
            return super.applyThreshold(setting);
        }
        if (setting == null) {
            stringValue = definitionStringValue;
            return true;
        }
        // On a STRING condition, a SymptomDoubleThreshold falls through to false, and applySetting
        // then keeps the previous setting.
        if (setting instanceof SymptomStringThreshold) {
            stringValue = ((SymptomStringThreshold) setting).getVal();
            return true;
        }
        return false;
    }
}
