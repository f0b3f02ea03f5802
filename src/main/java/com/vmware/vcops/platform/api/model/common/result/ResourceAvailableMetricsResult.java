package com.vmware.vcops.platform.api.model.common.result;

public class ResourceAvailableMetricsResult implements java.io.Serializable {
}
