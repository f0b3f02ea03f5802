package com.vmware.vcops.controller.rmkds;

import com.vmware.vcops.platform.common.sharding.IShardingServer;

/**
 * The remote face of the resource metric key data of a shard.
 */
public interface IResourceMetricKeyDataShardingServer extends IShardingServer {
}
