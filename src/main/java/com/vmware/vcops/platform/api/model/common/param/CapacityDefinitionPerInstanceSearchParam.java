package com.vmware.vcops.platform.api.model.common.param;

public class CapacityDefinitionPerInstanceSearchParam implements java.io.Serializable {
}
