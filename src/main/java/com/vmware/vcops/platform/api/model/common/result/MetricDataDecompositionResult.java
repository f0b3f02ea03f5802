package com.vmware.vcops.platform.api.model.common.result;

public class MetricDataDecompositionResult implements java.io.Serializable {
}
