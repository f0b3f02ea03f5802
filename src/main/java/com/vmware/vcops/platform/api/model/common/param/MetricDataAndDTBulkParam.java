package com.vmware.vcops.platform.api.model.common.param;

public class MetricDataAndDTBulkParam implements java.io.Serializable {
}
