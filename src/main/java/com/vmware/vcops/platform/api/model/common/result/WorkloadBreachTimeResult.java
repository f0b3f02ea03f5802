package com.vmware.vcops.platform.api.model.common.result;

public class WorkloadBreachTimeResult implements java.io.Serializable {
}
