package com.vmware.statsplatform.persistence.recommendation;

public class RecommendationKVData {
}
