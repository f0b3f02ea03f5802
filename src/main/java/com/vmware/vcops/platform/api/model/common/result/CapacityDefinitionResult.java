package com.vmware.vcops.platform.api.model.common.result;

public class CapacityDefinitionResult implements java.io.Serializable {
}
