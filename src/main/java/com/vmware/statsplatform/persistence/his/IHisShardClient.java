package com.vmware.statsplatform.persistence.his;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The historical inventory as a whole: each call goes to the shards that hold the resources.
 */
public interface IHisShardClient {

    HisPropertiesResult retrieveHistoricalResourceProperties(String resourceUuid, Set<String> keys, Set<String> keyPrefixes,
            Date from, Date to);

    Map<Integer, HisPropertiesResult> retrieveResourcePropertiesByIntIDs(Set<Integer> resourceIds);

    Map<UUID, HisPropertiesResult> retrieveResourcePropertiesByUUIDs(Collection<UUID> resourceUuids);

    /**
     * Copies the history of the resource from the source shard to this one (destShard null) or
     * from this shard to the destination (sourceShard null).
     */
    void synchronizeResource(int resourceId, String sourceShard, String destShard);

    void copyResource(Integer resourceId, String destShard);

    void removeResourceData(Integer resourceId, Date before);

    void removeChildFromParents(Integer resourceId);
}
