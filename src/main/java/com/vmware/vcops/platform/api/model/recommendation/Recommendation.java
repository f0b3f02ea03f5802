/*
 * Holds one recommendation as an immutable value: its id, text, user-defined flag, adapter and
 * solution source names, and an optional action. Its identity is the recommendation id alone.
 */
package com.vmware.vcops.platform.api.model.recommendation;

import java.io.Serializable;

/** A recommendation: its text, where it comes from, and the action it offers, if any. */
public class Recommendation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String recommendationId;
    private final String description;
    private final boolean userDefined;
    private final String adapterSourceName;
    private final String solutionSourceName;
    private final RecommendedAction action;

    public Recommendation(String recommendationId, String description, boolean userDefined, String adapterSourceName,
            String solutionSourceName, RecommendedAction action) {
        this.recommendationId = recommendationId;
        this.description = description;
        this.userDefined = userDefined;
        this.adapterSourceName = adapterSourceName;
        this.solutionSourceName = solutionSourceName;
        this.action = action;
    }

    public String getRecommendationId() {
        return recommendationId;
    }

    public String getDescription() {
        return description;
    }

    public boolean isUserDefined() {
        return userDefined;
    }

    public String getAdapterSourceName() {
        return adapterSourceName;
    }

    public String getSolutionSourceName() {
        return solutionSourceName;
    }

    public RecommendedAction getAction() {
        return action;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the ids are compared, so recommendations with the same id but different text are
        // equal. instanceof also lets subclasses match. recommendationId must be non-null for this
        // method and hashCode to work.
        return obj instanceof Recommendation && recommendationId.equals(((Recommendation) obj).recommendationId);
    }

    @Override
    public int hashCode() {
        return recommendationId.hashCode();
    }
}
