/*
 * Immutable, serializable value key made of an alert definition id, its severity, its symptom set
 * id and an adapter resource kind. Equality and hashing use all four fields with null-safe
 * comparisons, so instances can serve as map or set keys.
 */
package com.vmware.vcops.analytics.alertdef;

import com.galvarex.alive.common.adapter3.events.EventConstants;

import java.io.Serializable;

public class PopulationIdentifier implements Serializable{
    private static final long serialVersionUID = 1L;

    private String alertDefId;
    private EventConstants.AlertCriticalityEnum alertDefSeverity;
    private int alertDefSymptomSetId;
    private AlertEvaluationPlanUtil.ResourceKind adapterResKind;

    public PopulationIdentifier(String alertDefId, EventConstants.AlertCriticalityEnum alertDefSeverity, int alertDefSymptomSetId,
            AlertEvaluationPlanUtil.ResourceKind adapterResKind) {
            this.alertDefId = alertDefId;
            this.alertDefSeverity = alertDefSeverity;
            this.alertDefSymptomSetId = alertDefSymptomSetId;
            this.adapterResKind = adapterResKind;
    }

    public String getAlertDefId() {
        return alertDefId;
    }

    public EventConstants.AlertCriticalityEnum getAlertDefSeverity() {
        return alertDefSeverity;
    }

    public int getAlertDefSymptomSetId() {
        return alertDefSymptomSetId;
    }

    public AlertEvaluationPlanUtil.ResourceKind getAdapterResKind() {
        return adapterResKind;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((adapterResKind == null) ? 0 : adapterResKind.hashCode());
        result = prime * result
                + ((alertDefId == null) ? 0 : alertDefId.hashCode());
        result = prime * result
                + ((alertDefSeverity == null) ? 0 : alertDefSeverity.hashCode());
        result = prime * result + alertDefSymptomSetId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match is required, so an instance of a subclass never equals a
        // PopulationIdentifier.
        if (getClass() != obj.getClass())
            return false;
        PopulationIdentifier other = (PopulationIdentifier) obj;
        if (adapterResKind == null) {
            if (other.adapterResKind != null)
                return false;
        } else if (!adapterResKind.equals(other.adapterResKind))
            return false;
        if (alertDefId == null) {
            if (other.alertDefId != null)
                return false;
        } else if (!alertDefId.equals(other.alertDefId))
            return false;
        // Severity is compared by reference, which also covers two null severities as equal.
        if (alertDefSeverity != other.alertDefSeverity)
            return false;
        if (alertDefSymptomSetId != other.alertDefSymptomSetId)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "PopulationIdentifier [alertDefId=" + alertDefId
                + ", alertDefSeverity=" + alertDefSeverity
                + ", alertDefSymptomSetId=" + alertDefSymptomSetId
                + ", adapterResKind=" + adapterResKind + "]";
    }

}
