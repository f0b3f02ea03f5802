/*
 * A dynamic-threshold condition whose superMetric flag only chooses between the CONDITION_DT_SUPER
 * and CONDITION_DT types, with everything else handed to the base Condition.
 */
package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.galvarex.alive.common.adapter3.MetricKey;

/** The metric above (operator) or below its dynamic threshold. */
public class DTCondition extends Condition {

    private static final long serialVersionUID = 1L;

    public DTCondition(MetricKey key, int operator, boolean instanced, boolean superMetric) {
        super(superMetric ? Constants.ConditionTypeEnum.CONDITION_DT_SUPER : Constants.ConditionTypeEnum.CONDITION_DT,
                key, operator, instanced);
    }
}
