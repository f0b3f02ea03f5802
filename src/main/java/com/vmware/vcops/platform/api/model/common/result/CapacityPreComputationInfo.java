package com.vmware.vcops.platform.api.model.common.result;

public class CapacityPreComputationInfo implements java.io.Serializable {
}
