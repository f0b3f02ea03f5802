package com.vmware.vcops.platform.api.model.common.result;

public class ResourceKinds implements java.io.Serializable {
}
