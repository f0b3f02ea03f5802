package com.vmware.vcops.platform.api.model.common.result;

public class KeyAttributesMetricsResult implements java.io.Serializable {
}
