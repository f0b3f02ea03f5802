package com.vmware.vcops.platform.api.model.common.result;

public class DistributedTasksResult implements java.io.Serializable {
}
