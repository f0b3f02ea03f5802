package com.vmware.vcops.platform.api.model.common.result;

public class PropertiesResult implements java.io.Serializable {
}
