package com.vmware.statsplatform.persistence.sharding;

import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

/**
 * The data service of a shard as the other members call it, through the delegate that the
 * sharding module makes: a call answers with a {@link Result} holding what the data service method
 * of the same name returns (a plain PlatformResult for a method that returns nothing).
 */
public interface EmbeddedShardServerInterface extends IShardingServer {

    Result<?> truncateByResource(Integer resourceId);
}
