package com.vmware.statsplatform.persistence.sharding;


/**
 * The resource health records data service of a shard, as {@link EmbeddedShardServerInterface} describes.
 */
public interface ResourceHealthShardServerInterface extends EmbeddedShardServerInterface {
}
