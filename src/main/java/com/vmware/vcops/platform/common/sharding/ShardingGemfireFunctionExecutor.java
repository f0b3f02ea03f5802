package com.vmware.vcops.platform.common.sharding;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceShardState;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

/**
 * Routes calls for a resource to the member whose shard is the resource's primary (a resource of no
 * shard lies in this one), through the platform's function on the Geode group of that shard.
 */
public class ShardingGemfireFunctionExecutor {

    private static final ShardingGemfireFunctionExecutor instance = new ShardingGemfireFunctionExecutor();

    private ShardingGemfireFunctionExecutor() {
    }

    public static ShardingGemfireFunctionExecutor getGemfireFunctionExecutor() {
        return instance;
    }

    /** The process instance id of the shard that answers for the resource. */
    public String getOwnerInstanceId(Integer resourceId) {
        Region<Integer, List<ResourceShardState>> region = new ResourceShardNameCacheClient(CacheFactory.getAnyInstance())
                .getResourceShardsRegion();
        List<ResourceShardState> states = resourceId == null ? null : region.get(resourceId);
        return states == null || states.isEmpty() ? PlatformEnvironment.getProcessInstanceId() : states.get(0).getInstanceId();
    }

    /**
     * Whether this shard may delete the data of the resource in the region. A replicated region is
     * shared by all shards: there the data of a resource that another shard holds too (its
     * destination while it moves) is that shard's as well, and stays.
     */
    public boolean mayDelete(Region<?, ?> region, Integer resourceId) {
        List<ResourceShardState> states = resourceId == null ? null : new ResourceShardNameCacheClient(CacheFactory.getAnyInstance())
                .getResourceShardsRegion().get(resourceId);
        boolean heldElsewhere = states != null
                && !states.stream().allMatch(state -> state.getInstanceId().equals(PlatformEnvironment.getProcessInstanceId()));
        return !heldElsewhere || !region.getAttributes().getDataPolicy().withReplication();
    }

    /** Whether this member answers for the resource, its data being in other shards too. */
    public boolean isBestResponder(Integer resourceId) {
        return PlatformEnvironment.getProcessInstanceId().equals(getOwnerInstanceId(resourceId));
    }

    /** The Geode group of the shard that answers for the resource. */
    public String getOwnerShard(Integer resourceId) {
        return PlatformEnvironment.SHARD_PREFIX + getOwnerInstanceId(resourceId);
    }

    /** Runs "Interface.method" with the arguments on the member that answers for the resource. */
    public Object executeForResourceOnServer(String funcName, Integer resourceId, Object[] args) {
        return onShard(getOwnerShard(resourceId), funcName, args);
    }

    /** Runs "Interface.method" with the arguments on the member of the shard group; its answer. */
    public static Object onShard(String shard, String funcName, Object... args) {
        List<Object> results = GemfireFunctionExecutor.onMember(funcName, shard, UserContextHolder.get(), args);
        if (results.isEmpty()) {
            throw new IllegalStateException(funcName + ": shard " + shard + " did not answer");
        }
        return results.get(0);
    }

    /** The value that the answer of a shard holds; a failed answer raises. */
    @SuppressWarnings("unchecked")
    public static <T> T value(Object answer, String funcName) {
        PlatformResult result = (PlatformResult) answer;
        if (result.anyFailure()) {
            throw new IllegalStateException(result.formatErrorMessage(funcName + " failed: "));
        }
        return result instanceof Result ? ((Result<T>) result).getValue() : null;
    }

    /** The resources grouped by the shard that holds them. */
    public Map<String, Set<Integer>> byShard(Collection<Integer> resourceIds) {
        Map<String, Set<Integer>> shards = new HashMap<String, Set<Integer>>();
        for (Integer resourceId : resourceIds) {
            String shard = getOwnerShard(resourceId);
            if (!shards.containsKey(shard)) {
                shards.put(shard, new HashSet<Integer>());
            }
            shards.get(shard).add(resourceId);
        }
        return shards;
    }
}
