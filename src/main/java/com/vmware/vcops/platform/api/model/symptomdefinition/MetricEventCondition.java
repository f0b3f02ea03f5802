package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.galvarex.alive.common.adapter3.MetricKey;

/** A value event on the given metric (on any metric when the key is null). */
public class MetricEventCondition extends EventCondition {

    private static final long serialVersionUID = 1L;

    public MetricEventCondition(MetricKey key, int eventType, int eventSubType) {
        super(Constants.ConditionTypeEnum.CONDITION_METRIC_EVENT, key, 0, eventType, eventSubType);
    }
}
