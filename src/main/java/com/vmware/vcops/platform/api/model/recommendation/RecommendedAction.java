package com.vmware.vcops.platform.api.model.recommendation;

import java.io.Serializable;

public class RecommendedAction implements Serializable {
}
