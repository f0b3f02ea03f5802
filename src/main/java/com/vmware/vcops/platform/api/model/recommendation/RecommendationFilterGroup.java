package com.vmware.vcops.platform.api.model.recommendation;

import com.vmware.vcops.platform.api.model.alarm.query.IFilter;

public class RecommendationFilterGroup implements IFilter {
}
