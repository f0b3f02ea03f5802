package com.vmware.vcops.platform.api.model.common.param;

public class SparkLineParam implements java.io.Serializable {
}
