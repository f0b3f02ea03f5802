package com.vmware.vcops.platform.api.model.common.result;

public class InternalMetricData implements java.io.Serializable {
}
