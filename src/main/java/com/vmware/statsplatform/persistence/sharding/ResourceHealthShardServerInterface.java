package com.vmware.statsplatform.persistence.sharding;

public interface ResourceHealthShardServerInterface extends EmbeddedShardServerInterface {
}
