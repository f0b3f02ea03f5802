package com.vmware.vcops.platform.api.model.common.result;

public class TopNAnalysisRootCauseMetricResult implements java.io.Serializable {
}
