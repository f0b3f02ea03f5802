package com.vmware.vcops.platform.api.model.common.result;

public class UuidsResult implements java.io.Serializable {
}
