package com.vmware.vcops.platform.api.model.common.param;

public class DataIntervalParam implements java.io.Serializable {
}
