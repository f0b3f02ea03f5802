package com.vmware.statsplatform.persistence.metadata.describe;

public class ComputedMetricExpressions {
}
