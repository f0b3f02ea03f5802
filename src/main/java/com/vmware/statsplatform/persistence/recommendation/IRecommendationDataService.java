package com.vmware.statsplatform.persistence.recommendation;

public interface IRecommendationDataService {
}
