package com.vmware.vcops.platform.api.model.common.result;

public class SparkLineResult implements java.io.Serializable {
}
