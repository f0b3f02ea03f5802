package com.vmware.vcops.platform.api.model.common.result;

public class CapacityConsumersResult implements java.io.Serializable {
}
