package com.vmware.vcops.platform.api.model.common.result;

public class ResourceHealthResult implements java.io.Serializable {
}
