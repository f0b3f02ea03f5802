package com.vmware.vcops.platform.api.model.common.param;

public class ResourceKindAttributeParam implements java.io.Serializable {
}
