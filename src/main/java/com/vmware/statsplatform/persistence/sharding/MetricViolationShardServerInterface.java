package com.vmware.statsplatform.persistence.sharding;

public interface MetricViolationShardServerInterface extends EmbeddedShardServerInterface {
}
