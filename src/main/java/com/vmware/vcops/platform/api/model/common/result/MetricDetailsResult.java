package com.vmware.vcops.platform.api.model.common.result;

public class MetricDetailsResult implements java.io.Serializable {
}
