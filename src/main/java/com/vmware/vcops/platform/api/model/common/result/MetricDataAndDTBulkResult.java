package com.vmware.vcops.platform.api.model.common.result;

public class MetricDataAndDTBulkResult implements java.io.Serializable {
}
