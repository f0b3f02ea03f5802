package com.vmware.vcops.platform.api.model.common.result;

public class MonitoringResult implements java.io.Serializable {
}
