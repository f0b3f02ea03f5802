package com.vmware.vcops.platform.api.model.common.result;

public class CapacityDetailsGridResult implements java.io.Serializable {
}
