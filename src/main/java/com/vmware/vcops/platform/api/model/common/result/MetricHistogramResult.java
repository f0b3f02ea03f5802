package com.vmware.vcops.platform.api.model.common.result;

public class MetricHistogramResult implements java.io.Serializable {
}
