package com.vmware.statsplatform.persistence.his;

import com.vmware.vcops.platform.common.sharding.IShardingServer;

public interface IHisShardServer extends IShardingServer {
}
