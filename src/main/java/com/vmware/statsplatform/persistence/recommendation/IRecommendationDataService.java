/*
 * Reads stored recommendations, either all of them or a single one by id.
 */
package com.vmware.statsplatform.persistence.recommendation;

import java.util.Collection;

/**
 * The recommendations.
 */
public interface IRecommendationDataService {

    Collection<RecommendationKVData> getAllRecommendations();

    RecommendationKVData getRecommendation(String id);
}
