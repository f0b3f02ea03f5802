package com.vmware.vcops.platform.api.model.common.result;

public class UuidResult implements java.io.Serializable {
}
