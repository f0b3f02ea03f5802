package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import com.galvarex.alive.common.adapter3.events.EventConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A state of an alert definition: the symptoms that raise it, its criticality, what it impacts,
 * and the recommendations to show, most important first.
 */
public class AlertState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final EventConstants.AlertCriticalityEnum severity;
    private final Impact impact;
    private final AbstractSymptomSet symptoms;
    private final List<String> prioritizedRecommendationIds;

    public AlertState(EventConstants.AlertCriticalityEnum severity, Impact impact, AbstractSymptomSet symptoms,
            List<String> prioritizedRecommendationIds) {
        this.severity = severity;
        this.impact = impact;
        this.symptoms = symptoms;
        this.prioritizedRecommendationIds = prioritizedRecommendationIds != null ? prioritizedRecommendationIds
                : new ArrayList<String>();
    }

    public EventConstants.AlertCriticalityEnum getSeverity() {
        return severity;
    }

    public Impact getImpact() {
        return impact;
    }

    public AbstractSymptomSet getSymptoms() {
        return symptoms;
    }

    public List<String> getPrioritizedRecommendationIds() {
        return prioritizedRecommendationIds;
    }

    /** The same ids, in no particular order of importance. */
    public List<String> getRecommendationIds() {
        return prioritizedRecommendationIds;
    }
}
