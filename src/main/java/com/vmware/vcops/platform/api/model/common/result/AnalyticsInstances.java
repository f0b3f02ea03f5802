package com.vmware.vcops.platform.api.model.common.result;

public class AnalyticsInstances implements java.io.Serializable {
}
