package com.vmware.vcops.platform.api.model.common.result;

public class SliceResourceCacheResult implements java.io.Serializable {
}
