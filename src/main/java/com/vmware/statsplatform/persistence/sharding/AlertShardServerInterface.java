package com.vmware.statsplatform.persistence.sharding;

public interface AlertShardServerInterface extends EmbeddedShardServerInterface {
}
