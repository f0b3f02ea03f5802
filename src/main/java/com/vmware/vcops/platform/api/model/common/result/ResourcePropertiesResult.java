package com.vmware.vcops.platform.api.model.common.result;

public class ResourcePropertiesResult implements java.io.Serializable {
}
