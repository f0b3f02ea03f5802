package com.vmware.vcops.platform.api.model.common.result;

public class CapacityConsumerProfileResult implements java.io.Serializable {
}
