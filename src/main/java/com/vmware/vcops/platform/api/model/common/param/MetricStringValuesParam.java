package com.vmware.vcops.platform.api.model.common.param;

public class MetricStringValuesParam implements java.io.Serializable {
}
