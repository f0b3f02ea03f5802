package com.vmware.vcops.platform.api.model.common.param;

public class ResourceDataPointsParam implements java.io.Serializable {
}
