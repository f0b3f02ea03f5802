package com.vmware.vcops.platform.api.model.common.result;

public class DataPointListResult implements java.io.Serializable {
}
