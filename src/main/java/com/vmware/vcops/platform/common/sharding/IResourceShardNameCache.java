package com.vmware.vcops.platform.common.sharding;

import java.util.List;

import org.apache.geode.cache.Region;

import com.vmware.vcops.platform.common.ResourceShardState;

/**
 * Access to the map of resources to the shards that hold them (the first is the primary).
 */
public interface IResourceShardNameCache {

    Region<Integer, List<ResourceShardState>> getResourceShardsRegion();
}
