package com.vmware.vcops.platform.api.model.common.result;

public class ResourcePowerStateResult implements java.io.Serializable {
}
