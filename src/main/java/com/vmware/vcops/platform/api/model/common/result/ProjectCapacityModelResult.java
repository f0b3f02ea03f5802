package com.vmware.vcops.platform.api.model.common.result;

public class ProjectCapacityModelResult implements java.io.Serializable {
}
