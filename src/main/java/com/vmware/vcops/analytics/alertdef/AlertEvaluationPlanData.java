/*
 * Holds a built evaluation plan: the source alert definition, the map from severity to its
 * prefix-order element list, and whether a compliance symptom definition was found. The kind,
 * cycle and ID getters read straight through to the definition, so it must be non-null for them.
 */
package com.vmware.vcops.analytics.alertdef;

import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AlertEvaluationPlanData implements Serializable {

    private final AlertDefinitionData alertDef;
    private final Map<AlertCriticalityEnum, List<AlertEvaluationElement>> evaluationPlan;
    private final boolean hasComplianceSDef;

    public AlertEvaluationPlanData(AlertDefinitionData alertDef,
            Map<AlertCriticalityEnum, List<AlertEvaluationElement>> evaluationPlan,
            boolean hasComplianceSDef) {
        this.evaluationPlan = evaluationPlan;
        this.alertDef = alertDef;
        this.hasComplianceSDef = hasComplianceSDef;
    }

    public String getAdapterKind() {
        return alertDef.getAdapterKind();
    }

    public String getResourceKind() {
        return alertDef.getResourceKind();
    }

    public int getWaitCycles() {
        return alertDef.getWaitCycles();
    }

    public int getCancelCycles() {
        return alertDef.getCancelCycles();
    }

    public Map<AlertCriticalityEnum, List<AlertEvaluationElement>> getEvaluationPlan() {
        return evaluationPlan;
    }

    public String getAlertDefinitionId() {
        return alertDef.getAlertDefinitionId();
    }

    /**
     * Returns null in three cases a caller can't tell apart: no map, a severity with no alert
     * state, or a state whose symptom expression failed validation and was stored as null.
     */
    public List<AlertEvaluationElement> getAlertEvaluationPlan(AlertCriticalityEnum severity) {
        if (evaluationPlan == null) {
            return null;
        }
        return evaluationPlan.get(severity);
    }

    public AlertDefinitionData getAlertDefinition() {
        return alertDef;
    }

    public boolean hasComplianceSDef() {
        return hasComplianceSDef;
    }
}
