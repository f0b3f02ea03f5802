package com.vmware.vcops.platform.api.model.common.result;

public class ThreadDumpResult implements java.io.Serializable {
}
