package com.vmware.vcops.platform.api.model.common.result;

public class ResourceKindAttrInfos implements java.io.Serializable {
}
