package com.vmware.vcops.platform.api.model.common.result;

public class ResourceContainerCapacityMetricKeyResult implements java.io.Serializable {
}
