package com.vmware.vcops.platform.api.model.common.result;

public class ThreadResult implements java.io.Serializable {
}
