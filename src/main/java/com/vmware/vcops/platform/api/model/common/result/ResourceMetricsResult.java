package com.vmware.vcops.platform.api.model.common.result;

public class ResourceMetricsResult implements java.io.Serializable {
}
