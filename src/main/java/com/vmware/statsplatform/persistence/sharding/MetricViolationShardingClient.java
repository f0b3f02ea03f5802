package com.vmware.statsplatform.persistence.sharding;


import com.vmware.statsplatform.persistence.alert.MetricViolationData;
import com.vmware.statsplatform.persistence.alert.IMetricViolationDataService;

/**
 * The metric violations of all shards, each call going to the shards of the resources it is about.
 */
public class MetricViolationShardingClient extends EmbeddedShardingClient<MetricViolationData> implements IMetricViolationDataService {

    /** The metric violations support of a shard ({@link MetricViolationShardingSupportServer}) as the other members call it. */
    public interface MetricViolationShardingSupport extends EmbeddedShardingSupportServerInterface {
    }

    public MetricViolationShardingClient() {
        super(MetricViolationShardServerInterface.class, MetricViolationShardingSupport.class);
    }
}
