package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.SpringService;

/**
 * Moves the metric violations of a resource between shards, as {@link TruncatingShardingSupportServer} does.
 */
public class MetricViolationShardingSupportServer extends TruncatingShardingSupportServer implements MetricViolationShardingClient.MetricViolationShardingSupport {

    public MetricViolationShardingSupportServer() {
        super(SpringService.Beans.DataService.METRIC_VIOLATION);
    }
}
