package com.vmware.vcops.controller.rmkds;

import com.vmware.vcops.platform.common.sharding.IShardingServer;

public interface IResourceMetricKeyDataShardingServer extends IShardingServer {
}
