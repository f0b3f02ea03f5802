/*
 * Holds one symptom row of a paged symptom package listing. PackageItem carries the id, row state
 * and resource kind, and this class adds the name, condition type, trigger, operator, criticality,
 * an override flag and the threshold. The trigger and threshold are value objects that are equal
 * when their kind and contents match. The localized metric key is the only field that can change
 * after construction.
 */
package com.vmware.vcops.platform.api.model.policy.pkg.pagination;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomTrigger;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants.ConditionTypeEnum;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.ResourceKindKey;

/** A symptom of the symptom package, with what it tests and its threshold in the policy. */
public class SymptomItem extends PackageItem {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final ConditionTypeEnum conditionType;
    private final SymptomTrigger trigger;
    private MetricKey localizedMetricKey;
    /**
     * The operator is a bare int code, and this class gives its values no meaning.
     */
    private final int operator;
    private final AlertCriticalityEnum criticality;
    private final boolean overrideThreshold;
    private final SymptomThreshold threshold;

    public SymptomItem(LDUID lduId, String id, ObjectState state, ResourceKindKey resourceKindKey,
            String localizedAdapterKind, String localizedResourceKind, String name, ConditionTypeEnum conditionType,
            SymptomTrigger trigger, MetricKey metricKey, int operator, AlertCriticalityEnum criticality,
            boolean overrideThreshold, SymptomThreshold threshold) {
        super(lduId, id, state, resourceKindKey, localizedAdapterKind, localizedResourceKind);
        this.name = name;
        this.conditionType = conditionType;
        this.trigger = trigger;
        // The constructor's metricKey argument is stored straight into localizedMetricKey. There
        // is no separate raw key field, so a later setLocalizedMetricKey call overwrites the only
        // copy.
        this.localizedMetricKey = metricKey;
        this.operator = operator;
        this.criticality = criticality;
        this.overrideThreshold = overrideThreshold;
        this.threshold = threshold;
    }

    public String getName() {
        return name;
    }

    public ConditionTypeEnum getConditionType() {
        return conditionType;
    }

    /**
     * The trigger may be a metric, string or event type trigger; callers tell them apart by class.
     */
    public SymptomTrigger getTrigger() {
        return trigger;
    }

    public MetricKey getLocalizedMetricKey() {
        return localizedMetricKey;
    }

    public void setLocalizedMetricKey(MetricKey localizedMetricKey) {
        this.localizedMetricKey = localizedMetricKey;
    }

    /**
     * Equal thresholds need the same subclass, so an int threshold of 5 never equals a double
     * threshold of 5.0.
     */
    public SymptomThreshold getThreshold() {
        return threshold;
    }
}
