package com.vmware.vcops.platform.api.model.common.param.conditions;

public class MetricValueCondition implements java.io.Serializable {
}
