package com.vmware.vcops.platform.api.model.common.result;

public class FiveMinCapacityMetricsResult implements java.io.Serializable {
}
