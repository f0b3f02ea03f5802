package com.vmware.vcops.platform.api.model.common.result;

public class PlatformStartupInfoResult implements java.io.Serializable {
}
