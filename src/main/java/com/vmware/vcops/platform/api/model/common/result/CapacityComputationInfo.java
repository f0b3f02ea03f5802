package com.vmware.vcops.platform.api.model.common.result;

public class CapacityComputationInfo implements java.io.Serializable {
}
