package com.vmware.statsplatform.persistence.recommendation;

import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.vcops.platform.api.model.recommendation.Recommendation;
import com.vmware.vcops.platform.api.model.recommendation.RecommendedAction;

import java.io.Serializable;

/**
 * A recommendation as kept in global persistence, under its id ("Recommendation-...").
 */
public class RecommendationKVData implements IGlobalSerializable, Serializable {

    private static final long serialVersionUID = 1L;

    private final String recommendationId;
    private final String description;
    private final boolean userDefined;
    private final String adapterSource;
    private final String solutionSource;
    private final RecommendedAction action;

    public RecommendationKVData(String recommendationId, String description, boolean userDefined, String adapterSource,
            String solutionSource, RecommendedAction action) {
        this.recommendationId = recommendationId;
        this.description = description;
        this.userDefined = userDefined;
        this.adapterSource = adapterSource;
        this.solutionSource = solutionSource;
        this.action = action;
    }

    @Override
    public String getUniqueKey() {
        return recommendationId;
    }

    public String getRecommendationId() {
        return recommendationId;
    }

    /**
     * The recommendation for callers, with the name of its adapter source in the locale of this
     * process (the key itself when the describe data has no name for it).
     */
    public Recommendation convertToRecommendation(IAdapterKindDescribeDataService describeDataService) {
        String adapterSourceName = adapterSource;
        if (adapterSource != null) {
            String name = describeDataService.getAdapterKindNames(adapterSource, null).get(adapterSource);
            if (name != null) {
                adapterSourceName = name;
            }
        }
        return new Recommendation(recommendationId, description, userDefined, adapterSourceName, solutionSource, action);
    }
}
