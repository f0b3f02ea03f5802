package com.vmware.vcops.platform.api.model.common.result;

public class DegradedResult implements java.io.Serializable {
}
