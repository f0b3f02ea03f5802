package com.vmware.vcops.platform.api.model.common.result;

public class ResourceMetricsAndProjectionBaseLineResult implements java.io.Serializable {
}
