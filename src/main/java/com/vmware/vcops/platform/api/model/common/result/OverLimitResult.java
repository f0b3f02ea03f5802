package com.vmware.vcops.platform.api.model.common.result;

public class OverLimitResult implements java.io.Serializable {
}
