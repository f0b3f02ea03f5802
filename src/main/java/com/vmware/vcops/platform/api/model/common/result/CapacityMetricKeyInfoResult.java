package com.vmware.vcops.platform.api.model.common.result;

public class CapacityMetricKeyInfoResult implements java.io.Serializable {
}
