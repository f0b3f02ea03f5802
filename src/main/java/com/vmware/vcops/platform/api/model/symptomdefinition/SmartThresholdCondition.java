package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.galvarex.alive.common.adapter3.MetricKey;

/** The metric outside the band of its smart (learned) threshold. */
public class SmartThresholdCondition extends Condition {

    private static final long serialVersionUID = 1L;

    public SmartThresholdCondition(MetricKey key, int operator, boolean instanced) {
        super(Constants.ConditionTypeEnum.CONDITION_ST, key, operator, instanced);
    }
}
