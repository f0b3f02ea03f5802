package com.vmware.vcops.platform.api.model.common.param;

public class ResourceKindSearchParam implements java.io.Serializable {
}
