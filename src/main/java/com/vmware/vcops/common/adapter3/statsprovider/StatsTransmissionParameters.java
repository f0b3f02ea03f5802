package com.vmware.vcops.common.adapter3.statsprovider;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.vmware.vcops.common.stats.DataPoint;

/**
 * The stats that a provider sends for the VMs of one cluster: the provider, the cluster, the
 * start time of the first interval and the intervals of each metric of each VM.
 */
public class StatsTransmissionParameters implements Serializable {

    private static final long serialVersionUID = -8874920367134480723L;

    private final String providerId;
    private final ResourceKey clusterResourceKey;
    private final long startTime;
    private final Map<ResourceKey, Map<MetricKey, List<DataPoint>>> stats;

    public StatsTransmissionParameters(String providerId, ResourceKey clusterResourceKey, long startTime,
            Map<ResourceKey, Map<MetricKey, List<DataPoint>>> stats) {
        this.providerId = providerId;
        this.clusterResourceKey = clusterResourceKey;
        this.startTime = startTime;
        this.stats = stats;
    }
}
