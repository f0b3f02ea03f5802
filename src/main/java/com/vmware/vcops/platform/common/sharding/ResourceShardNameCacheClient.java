package com.vmware.vcops.platform.common.sharding;

import java.util.List;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionShortcut;

import com.vmware.vcops.platform.common.ResourceShardState;

/**
 * The map of resources to shards in the replicated Geode region RESOURCE_TO_SHARD_REGION of the
 * distributed system, created by the first member that asks for it.
 */
public class ResourceShardNameCacheClient implements IResourceShardNameCache {

    public static final String RESOURCE_TO_SHARD_REGION = "RESOURCE_TO_SHARD_REGION";

    private final Cache cache;

    public ResourceShardNameCacheClient(Cache cache) {
        this.cache = cache;
    }

    @Override
    public Region<Integer, List<ResourceShardState>> getResourceShardsRegion() {
        synchronized (ResourceShardNameCacheClient.class) {
            Region<Integer, List<ResourceShardState>> region = cache.getRegion(RESOURCE_TO_SHARD_REGION);
            if (region == null) {
                region = cache.<Integer, List<ResourceShardState>>createRegionFactory(RegionShortcut.REPLICATE)
                        .create(RESOURCE_TO_SHARD_REGION);
            }
            return region;
        }
    }
}
