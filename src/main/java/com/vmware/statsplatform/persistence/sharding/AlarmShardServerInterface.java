package com.vmware.statsplatform.persistence.sharding;

public interface AlarmShardServerInterface extends EmbeddedShardServerInterface {
}
