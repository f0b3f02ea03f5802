package com.vmware.statsplatform.persistence.sharding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

/**
 * Reaches the data of one kind in the shards: a call about a resource goes to the shard that holds
 * it, through the kind's shard server; the data of a resource moves between shards through the
 * kind's support server.
 *
 * @param <S> the kind of data
 */
public abstract class EmbeddedShardingClient<S> {

    private static final Logger logger = Logger.getLogger(EmbeddedShardingClient.class);

    static final String SHARD_GROUP = "SHARD_GROUP";

    private final String server;
    private final String support;
    private final ShardingGemfireFunctionExecutor sharding = ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor();

    protected EmbeddedShardingClient(Class<? extends EmbeddedShardServerInterface> server,
            Class<? extends EmbeddedShardingSupportServerInterface> support) {
        this.server = server.getSimpleName() + ".";
        this.support = support.getSimpleName() + ".";
    }

    private static <T> T onShard(String shard, String call, Object... args) {
        return ShardingGemfireFunctionExecutor.value(ShardingGemfireFunctionExecutor.onShard(shard, call, args), call);
    }

    /** Runs the data service method in the shard of the resource. */
    protected <T> T onOwner(Integer resourceId, String method, Object... args) {
        return onShard(sharding.getOwnerShard(resourceId), server + method, args);
    }

    /** Runs the data service method in every shard; the answers in a list. */
    protected <T> List<T> onAllShards(String method, Object... args) {
        List<T> values = new ArrayList<T>();
        for (Object answer : GemfireFunctionExecutor.onMembers(server + method, SHARD_GROUP, UserContextHolder.get(), args)) {
            values.add(ShardingGemfireFunctionExecutor.<T>value(answer, server + method));
        }
        return values;
    }

    /** The resources grouped by the shard that holds them. */
    protected Map<String, Set<Integer>> byShard(Collection<Integer> resourceIds) {
        return sharding.byShard(resourceIds);
    }

    /** Runs the data service method in the shard, as onOwner does for a resource. */
    protected <T> T onShardServer(String shard, String method, Object... args) {
        return onShard(shard, server + method, args);
    }

    public int truncateByResource(Integer resourceId) {
        Integer removed = onOwner(resourceId, "truncateByResource", resourceId);
        return removed == null ? 0 : removed;
    }

    /** Copies the data of the resource from this shard to the destination, replacing what is there. */
    public void copyResource(Integer resourceId, String destShard) {
        ArrayList<?> data = onShard(PlatformEnvironment.getShardInstanceName(), support + "getResourceData", resourceId);
        onShard(destShard, support + "putResourceData", resourceId, data);
    }

    /** Brings the copy of the resource in the destination shard up to date with this one. */
    public boolean synchronize(int resourceId, String destShard) {
        try {
            copyResource(resourceId, destShard);
            return true;
        } catch (RuntimeException e) {
            logger.error("Failed to synchronize resource " + resourceId + " with " + destShard, e);
            return false;
        }
    }

    /** Gives the target resource, in its shard, the data of the source resource. */
    public void copyAndUpdateResource(int sourceResourceId, int targetResourceId) {
        ArrayList<?> data = onShard(sharding.getOwnerShard(sourceResourceId), support + "getResourceData",
                sourceResourceId);
        onShard(sharding.getOwnerShard(targetResourceId), support + "putResourceData", targetResourceId, data);
    }

    /** Cancels the active data of the resource that the data of another will replace. */
    public void cancelForMerge(int targetResourceId) {
        onShard(sharding.getOwnerShard(targetResourceId), support + "cancelResourceData", targetResourceId);
    }
}
