package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;

/**
 * A static string hard threshold rewritten to compare numbers: its value is the id of the string,
 * which it still carries for the violations it reports.
 */
public class HTStringCondition extends HTCondition {

    private static final long serialVersionUID = 1L;

    public HTStringCondition(int operator, MetricKey key, boolean instanced, int stringId, String stringValue,
            SymptomThreshold settingValue, Constants.ValueTypeEnum valueType) {
        super(key, operator, instanced, valueType, Double.valueOf(stringId), stringValue,
                Constants.ThresholdTypeEnum.STATIC, null);
        if (settingValue != null) {
            applySetting(settingValue);
        }
    }
}
