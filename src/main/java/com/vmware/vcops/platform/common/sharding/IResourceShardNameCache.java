package com.vmware.vcops.platform.common.sharding;

public interface IResourceShardNameCache {
}
