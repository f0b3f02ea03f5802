package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.SpringService;

/**
 * Moves the resource health records of a resource between shards, as {@link TruncatingShardingSupportServer} does.
 */
public class ResourceHealthShardingSupportServer extends TruncatingShardingSupportServer implements ResourceHealthShardingClient.ResourceHealthShardingSupport {

    public ResourceHealthShardingSupportServer() {
        super(SpringService.Beans.DataService.RESOURCE_HEALTH);
    }
}
