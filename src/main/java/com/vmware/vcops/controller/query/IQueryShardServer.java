package com.vmware.vcops.controller.query;

import com.vmware.vcops.platform.common.sharding.IShardingServer;

/**
 * The remote face of the query service of a shard.
 */
public interface IQueryShardServer extends IShardingServer {
}
