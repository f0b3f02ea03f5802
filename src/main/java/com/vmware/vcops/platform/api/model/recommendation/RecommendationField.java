package com.vmware.vcops.platform.api.model.recommendation;

public enum RecommendationField {
}
