package com.vmware.statsplatform.persistence.sharding;

public interface RootCauseShardServerInterface extends EmbeddedShardServerInterface {
}
