package com.vmware.vcops.platform.api.model.common.result;

public class ResourceTimeRangeResult implements java.io.Serializable {
}
