package com.vmware.statsplatform.persistence.sharding;


import com.vmware.statsplatform.persistence.alert.ResourceHealthData;
import com.vmware.statsplatform.persistence.alert.IResourceHealthDataService;

/**
 * The resource health records of all shards, each call going to the shards of the resources it is about.
 */
public class ResourceHealthShardingClient extends EmbeddedShardingClient<ResourceHealthData> implements IResourceHealthDataService {

    /** The resource health records support of a shard ({@link ResourceHealthShardingSupportServer}) as the other members call it. */
    public interface ResourceHealthShardingSupport extends EmbeddedShardingSupportServerInterface {
    }

    public ResourceHealthShardingClient() {
        super(ResourceHealthShardServerInterface.class, ResourceHealthShardingSupport.class);
    }
}
