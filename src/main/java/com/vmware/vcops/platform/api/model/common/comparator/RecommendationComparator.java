package com.vmware.vcops.platform.api.model.common.comparator;

public class RecommendationComparator implements java.io.Serializable {
}
