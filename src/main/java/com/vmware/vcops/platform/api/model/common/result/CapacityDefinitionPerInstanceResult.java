package com.vmware.vcops.platform.api.model.common.result;

public class CapacityDefinitionPerInstanceResult implements java.io.Serializable {
}
