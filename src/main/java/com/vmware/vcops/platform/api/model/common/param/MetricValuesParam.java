package com.vmware.vcops.platform.api.model.common.param;

public class MetricValuesParam implements java.io.Serializable {
}
