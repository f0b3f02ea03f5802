package com.vmware.vcops.platform.api.model.common.result;

public class DTThresholds implements java.io.Serializable {
}
