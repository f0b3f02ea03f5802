package com.vmware.statsplatform.persistence.sharding;


/**
 * The alert notes data service of a shard, as {@link EmbeddedShardServerInterface} describes.
 */
public interface AlertNoteShardServerInterface extends EmbeddedShardServerInterface {
}
