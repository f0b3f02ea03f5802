package com.vmware.vcops.platform.api.model.common.result;

public class ProcessParentResourcesResult implements java.io.Serializable {
}
