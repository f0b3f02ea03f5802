package com.vmware.vcops.platform.api.model.common.result;

public class HealthResult implements java.io.Serializable {
}
