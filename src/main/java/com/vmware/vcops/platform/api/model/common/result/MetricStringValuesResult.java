package com.vmware.vcops.platform.api.model.common.result;

public class MetricStringValuesResult implements java.io.Serializable {
}
