package com.vmware.vcops.platform.api.model.common.result;

public class ResourceAttributeLastValueResult implements java.io.Serializable {
}
