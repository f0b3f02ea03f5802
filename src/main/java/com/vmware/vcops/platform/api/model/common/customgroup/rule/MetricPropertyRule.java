package com.vmware.vcops.platform.api.model.common.customgroup.rule;

public class MetricPropertyRule implements java.io.Serializable {
}
