package com.vmware.vcops.platform.api.model.common.param;

public class DataCountsParam implements java.io.Serializable {
}
