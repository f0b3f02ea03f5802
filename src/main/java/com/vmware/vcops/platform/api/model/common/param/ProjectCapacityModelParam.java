package com.vmware.vcops.platform.api.model.common.param;

public class ProjectCapacityModelParam implements java.io.Serializable {
}
