package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;

import java.io.Serializable;

/**
 * What a symptom definition tests: the kind of test, the metric (key) it looks at, and the
 * operator it compares with (an operator code of the event and violation checkers). A policy may
 * set its own threshold in place of the definition's (applySetting).
 */
public abstract class Condition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Constants.ConditionTypeEnum type;
    private MetricKey key;
    private final int operator;
    private final boolean instanced;
    private MetricKey localizedMetricKey;
    private String unit;
    private MetricKey targetKey;
    private MetricKey localizedTargetKey;
    private String targetUnit;
    /** The threshold the policy sets, or null while the definition's own applies. */
    private SymptomThreshold settingValue;

    protected Condition(Constants.ConditionTypeEnum type, MetricKey key, int operator, boolean instanced) {
        this.type = type;
        this.key = key;
        this.operator = operator;
        this.instanced = instanced;
    }

    public Constants.ConditionTypeEnum getType() {
        return type;
    }

    public MetricKey getKey() {
        return key;
    }

    public void setKey(MetricKey key) {
        this.key = key;
    }

    public int getOperator() {
        return operator;
    }

    /** True when the condition applies to each instance of an instanced metric. */
    public boolean isInstanced() {
        return instanced;
    }

    public MetricKey getLocalizedMetricKey() {
        return localizedMetricKey;
    }

    public void setLocalizedMetricKey(MetricKey localizedMetricKey) {
        this.localizedMetricKey = localizedMetricKey;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /** The metric or property compared with, when the threshold is not a fixed value. */
    public MetricKey getTargetKey() {
        return targetKey;
    }

    protected void setTargetKey(MetricKey targetKey) {
        this.targetKey = targetKey;
    }

    public MetricKey getLocalizedTargetKey() {
        return localizedTargetKey;
    }

    public void setLocalizedTargetKey(MetricKey localizedTargetKey) {
        this.localizedTargetKey = localizedTargetKey;
    }

    public void setTargetUnit(String targetUnit) {
        this.targetUnit = targetUnit;
    }

    public SymptomThreshold getSettingValue() {
        return settingValue;
    }

    /**
     * Takes the threshold a policy sets for the symptom (null to go back to the definition's).
     *
     * @return true when the condition changed
     */
    public boolean applySetting(SymptomThreshold setting) {
        if (setting == null ? settingValue == null : setting.equals(settingValue)) {
            return false;
        }
        if (!applyThreshold(setting)) {
            return false;
        }
        settingValue = setting;
        return true;
    }

    /**
     * Puts the threshold (null for the definition's own) in force; false when this kind of
     * condition has no threshold of that kind.
     */
    protected boolean applyThreshold(SymptomThreshold setting) {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + type + ", key=" + key + ", operator=" + operator + "]";
    }
}
