package com.vmware.vcops.platform.api.model.symptomdefinition;

import java.util.List;

/** Conditions joined by the operator of the evaluation plan (all or any of them). */
public class CompositeCondition extends Condition {

    private static final long serialVersionUID = 1L;

    private final List<Condition> conditions;

    public CompositeCondition(int operator, List<Condition> conditions) {
        super(Constants.ConditionTypeEnum.CONDITION_COMPOSITE, null, operator, false);
        this.conditions = conditions;
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}
