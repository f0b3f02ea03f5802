package com.vmware.vcops.platform.api.model.common.result;

public class TimeRangeResult implements java.io.Serializable {
}
