package com.vmware.statsplatform.persistence.his;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

/**
 * The historical inventory of a shard as the other members call it; each call answers with a
 * {@link Result} holding what the {@link IHistoricalDataService} method of that name returns (a plain
 * PlatformResult for a method that returns nothing).
 */
public interface IHisShardServer extends IShardingServer {

    Result<?> retrieveHistoricalResourceProperties(String resourceUuid, Set<String> keys, Set<String> keyPrefixes, Date from,
            Date to);

    Result<?> retrieveResourcePropertiesByIntIDs(Set<Integer> resourceIds);

    Result<?> retrieveResourcePropertiesByUUIDs(Collection<java.util.UUID> resourceUuids);

    Result<?> removeResourceData(Integer resourceId, Date before);

    PlatformResult removeChildFromParents(Integer resourceId);
}
