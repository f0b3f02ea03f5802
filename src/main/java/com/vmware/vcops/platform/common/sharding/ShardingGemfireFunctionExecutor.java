package com.vmware.vcops.platform.common.sharding;

import java.util.List;

import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;

import com.vmware.vcops.platform.api.UserContextHolder;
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

    /** Whether this member answers for the resource, its data being in other shards too. */
    public boolean isBestResponder(Integer resourceId) {
        return PlatformEnvironment.getProcessInstanceId().equals(getOwnerInstanceId(resourceId));
    }

    /** Runs "Interface.method" with the arguments on the member that answers for the resource. */
    public Object executeForResourceOnServer(String funcName, Integer resourceId, Object[] args) {
        List<Object> results = GemfireFunctionExecutor.onMember(funcName,
                PlatformEnvironment.SHARD_PREFIX + getOwnerInstanceId(resourceId), UserContextHolder.get(), args);
        if (results.isEmpty()) {
            throw new IllegalStateException(funcName + ": the shard of resource " + resourceId + " did not answer");
        }
        return results.get(0);
    }
}
