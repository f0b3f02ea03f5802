package com.vmware.vcops.platform.api.model.common.result;

public class DataIntervalResult implements java.io.Serializable {
}
