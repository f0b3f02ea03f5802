package com.vmware.vcops.platform.api.model.common.result;

public class ResourceMetricKeyInfos implements java.io.Serializable {
}
