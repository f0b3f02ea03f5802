package com.vmware.vcops.platform.api.model.common.result;

public class AvailableMetrics implements java.io.Serializable {
}
