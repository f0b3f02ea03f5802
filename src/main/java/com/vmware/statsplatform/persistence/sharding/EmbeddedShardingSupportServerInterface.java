package com.vmware.statsplatform.persistence.sharding;

public interface EmbeddedShardingSupportServerInterface {
}
