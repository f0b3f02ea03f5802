package com.vmware.vcops.platform.api.model.common.param.conditions;

public class MetricValueConditions implements java.io.Serializable {
}
