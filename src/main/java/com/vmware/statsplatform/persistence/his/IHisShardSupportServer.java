package com.vmware.statsplatform.persistence.his;

import java.util.Map;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

/**
 * The whole history of a resource as the other shards read and write it; each call answers with a
 * {@link Result} holding what the {@link IHisShardSupportDataService} method of that name returns.
 */
public interface IHisShardSupportServer extends IShardingServer {

    Result<?> getResourceHistory(Integer resourceId);

    PlatformResult putResourceHistory(Integer resourceId, Map<?, ?> history);
}
