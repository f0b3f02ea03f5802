package com.vmware.vcops.platform.api.model.common.result;

public class CapacityMetricKeyInfo implements java.io.Serializable {
}
