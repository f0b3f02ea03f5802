package com.vmware.statsplatform.persistence.sharding;


/**
 * The metric violations data service of a shard, as {@link EmbeddedShardServerInterface} describes.
 */
public interface MetricViolationShardServerInterface extends EmbeddedShardServerInterface {
}
