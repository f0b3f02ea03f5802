package com.vmware.vcops.platform.api.model.common.result;

public class MetricValuesResult implements java.io.Serializable {
}
