package com.vmware.vcops.platform.api.model.common;

public class SliceMetricData implements java.io.Serializable {
}
