package com.vmware.vcops.controller.rmkds;

/**
 * The resource metric key data of a shard, served to the other members through
 * {@link IResourceMetricKeyDataShardingServer}.
 */
public interface IResourceMetricKeyDataShardService {
}
