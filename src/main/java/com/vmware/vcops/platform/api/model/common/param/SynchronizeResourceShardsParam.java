package com.vmware.vcops.platform.api.model.common.param;

import java.io.Serializable;
import java.util.Set;

/**
 * Asks to synchronize a resource's data across the shards of the sharding modules with the given
 * prefixes.
 */
public class SynchronizeResourceShardsParam implements Serializable {

    private static final long serialVersionUID = 4941503873920452315L;

    private final int resourceId;

    private final Set<String> shardingModulePrefixes;

    public SynchronizeResourceShardsParam(int resourceId, Set<String> shardingModulePrefixes) {
        this.resourceId = resourceId;
        this.shardingModulePrefixes = shardingModulePrefixes;
    }

    public int getResourceId() {
        return resourceId;
    }

    public Set<String> getShardingModulePrefixes() {
        return shardingModulePrefixes;
    }
}
