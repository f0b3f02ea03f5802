package com.vmware.vcops.platform.api.model.policy.pkg;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomMetricTrigger;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomTrigger;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

/**
 * A symptom of the default symptom package: besides the policy values, what its definition
 * tests (condition type) and on what (trigger).
 */
public class Symptom extends SymptomData {

    private static final long serialVersionUID = 1L;

    private final Constants.ConditionTypeEnum conditionType;
    private final SymptomTrigger trigger;

    public Symptom(String id, ObjectState state, boolean overrideThreshold, SymptomThreshold threshold,
            Constants.ConditionTypeEnum conditionType, SymptomTrigger trigger) {
        super(id, state, overrideThreshold, threshold);
        this.conditionType = conditionType;
        this.trigger = trigger;
    }

    public Constants.ConditionTypeEnum getConditionType() {
        return conditionType;
    }

    public SymptomTrigger getTrigger() {
        return trigger;
    }

    /** The metric the symptom watches, or null when it is triggered by a fault or an event. */
    public MetricKey getMetricKey() {
        return trigger instanceof SymptomMetricTrigger ? ((SymptomMetricTrigger) trigger).getVal() : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        Symptom other = (Symptom) obj;
        return conditionType == other.conditionType
                && (trigger == null ? other.trigger == null : trigger.equals(other.trigger));
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
