package com.vmware.vcops.platform.api.model.common.result;

public class CapacityComputationInfoResult implements java.io.Serializable {
}
