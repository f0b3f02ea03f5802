package com.vmware.vcops.platform.api.model.common.result;

public class ResourceMetricDataPoints implements java.io.Serializable {
}
