package com.vmware.vcops.platform.api.model.common.result;

public class ThreadNameResult implements java.io.Serializable {
}
