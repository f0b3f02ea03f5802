package com.vmware.vcops.controller.query;

/**
 * The query service of a shard, served to the other members through {@link IQueryShardServer}.
 */
public interface IQueryShardService {
}
