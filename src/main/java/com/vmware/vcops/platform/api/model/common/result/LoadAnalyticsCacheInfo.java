package com.vmware.vcops.platform.api.model.common.result;

public class LoadAnalyticsCacheInfo implements java.io.Serializable {
}
