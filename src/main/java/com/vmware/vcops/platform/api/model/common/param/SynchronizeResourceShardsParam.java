package com.vmware.vcops.platform.api.model.common.param;

public class SynchronizeResourceShardsParam implements java.io.Serializable {
}
