/*
 * Holds one alert definition row of a paged problem package listing. PackageItem keeps the id, row
 * state and resource kind. This class adds the name, impact, symptom count, criticality,
 * recommendation text and automation state, all fixed at construction.
 */
package com.vmware.vcops.platform.api.model.policy.pkg.pagination;

import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.Impact;
import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.ResourceKindKey;

/** An alert definition of the problem package. */
public class ProblemItem extends PackageItem {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Impact impact;
    /**
     * Only the count is kept; the row holds none of the symptoms themselves.
     */
    private final int symptomCount;
    private final AlertCriticalityEnum criticality;
    private final String actionableRecommendationDescription;
    /**
     * This is kept apart from the row state passed to super, so the two states can differ.
     */
    private final ObjectState automationState;

    public ProblemItem(LDUID lduId, String id, ObjectState state, ResourceKindKey resourceKindKey,
            String localizedAdapterKind, String localizedResourceKind, String name, Impact impact, int symptomCount,
            AlertCriticalityEnum criticality, String actionableRecommendationDescription, ObjectState automationState) {
        // Only the id and resource kind reach equals and hashCode, so a set of these rows keeps
        // one row for each definition and kind.
        super(lduId, id, state, resourceKindKey, localizedAdapterKind, localizedResourceKind);
        this.name = name;
        this.impact = impact;
        this.symptomCount = symptomCount;
        this.criticality = criticality;
        this.actionableRecommendationDescription = actionableRecommendationDescription;
        this.automationState = automationState;
    }

    public String getName() {
        return name;
    }

    public int getSymptomCount() {
        return symptomCount;
    }

    public String getActionableRecommendationDescription() {
        return actionableRecommendationDescription;
    }
}
