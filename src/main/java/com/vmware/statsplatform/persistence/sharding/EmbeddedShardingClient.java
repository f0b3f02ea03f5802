package com.vmware.statsplatform.persistence.sharding;

public abstract class EmbeddedShardingClient<S> {
}
