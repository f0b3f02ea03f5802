/*
 * Narrows the base package search for symptom rows by criticalities and condition types. As in the
 * base class, a null set applies no filter.
 */
package com.vmware.vcops.platform.api.model.policy.pkg.pagination;

import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants.ConditionTypeEnum;

import java.util.Set;

public class SymptomSearchParam extends PackageSearchParam {

    private static final long serialVersionUID = 1L;

    private Set<AlertCriticalityEnum> criticalities;
    /**
     * Being a set, it ignores a condition type given twice.
     */
    private Set<ConditionTypeEnum> conditionTypes;

    public Set<AlertCriticalityEnum> getCriticalities() {
        return criticalities;
    }

    public Set<ConditionTypeEnum> getConditionTypes() {
        return conditionTypes;
    }
}
