package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.SpringService;

/**
 * Moves the root causes of a resource between shards, as {@link TruncatingShardingSupportServer} does.
 */
public class RootCauseShardingSupportServer extends TruncatingShardingSupportServer implements RootCauseShardingClient.RootCauseShardingSupport {

    public RootCauseShardingSupportServer() {
        super(SpringService.Beans.DataService.ROOT_CAUSE);
    }
}
