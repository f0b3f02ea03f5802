package com.vmware.vcops.platform.api.model.recommendation;

import com.vmware.vcops.platform.api.PlatformResult;

public class RecommendationResult extends PlatformResult {
}
