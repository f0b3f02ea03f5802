package com.vmware.statsplatform.persistence.sharding;

import java.util.ArrayList;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Result;

/**
 * Moves the data of one kind of a resource between shards: read in the source shard, written in
 * the destination. Each kind's support server serves it under an interface of its own.
 */
public interface EmbeddedShardingSupportServerInterface {

    /** the data of the resource (a list) */
    Result<?> getResourceData(Integer resourceId);

    /** Replaces the data of the resource with the data given (of another resource for a merge). */
    PlatformResult putResourceData(Integer resourceId, ArrayList<?> data);

    /** Cancels the active data of the resource. */
    PlatformResult cancelResourceData(Integer resourceId);
}
