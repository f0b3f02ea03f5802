package com.vmware.vcops.platform.api.model.common.result;

public class ResourcesBreachTimeResult implements java.io.Serializable {
}
