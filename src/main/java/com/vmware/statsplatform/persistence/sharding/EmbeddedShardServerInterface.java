package com.vmware.statsplatform.persistence.sharding;

import com.vmware.vcops.platform.common.sharding.IShardingServer;

public interface EmbeddedShardServerInterface extends IShardingServer {
}
