package com.vmware.vcops.platform.api.model.common.param;

public class ResourceSearchParam implements java.io.Serializable {
}
