package com.vmware.vcops.controller.query;

import com.vmware.vcops.platform.common.sharding.IShardingServer;

public interface IQueryShardServer extends IShardingServer {
}
