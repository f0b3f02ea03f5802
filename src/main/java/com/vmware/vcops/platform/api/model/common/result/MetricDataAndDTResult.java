package com.vmware.vcops.platform.api.model.common.result;

public class MetricDataAndDTResult implements java.io.Serializable {
}
