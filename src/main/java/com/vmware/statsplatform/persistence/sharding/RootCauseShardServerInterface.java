package com.vmware.statsplatform.persistence.sharding;

import java.util.Set;

import com.vmware.vcops.platform.api.model.common.result.Result;

/**
 * The root causes data service of a shard, as {@link EmbeddedShardServerInterface} describes.
 */
public interface RootCauseShardServerInterface extends EmbeddedShardServerInterface {

    Result<?> getTopNRootCauseMetric(Set<Integer> resourceIds, Long startTime, Long endTime, int limit);

    Result<?> getTopNRootCauseResources(Set<Integer> resourceIds, Long startTime, Long endTime, int limit);
}
