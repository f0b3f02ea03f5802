package com.vmware.vcops.platform.api.model.common.result;

public class ResourceKeyUuidResult implements java.io.Serializable {
}
