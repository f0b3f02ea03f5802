package com.vmware.vcops.platform.common.sharding;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.geode.cache.CacheFactory;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceShardState;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

/**
 * Calls the {@link ShardingManager}s of the shards that hold a resource.
 */
public class ShardingManagerClient {

    /** What the {@link ShardingManager} of a shard serves to the other members. */
    public interface ShardingManagerInterface {
        PlatformResult synchronizeResource(Integer resourceId, Set<String> modulePrefixes);

        PlatformResult moveResource(Integer resourceId, String destInstanceId);
    }

    private static final String SERVER = ShardingManagerInterface.class.getSimpleName();

    /** Makes each shard that holds the resource synchronize its copy with the others. */
    public PlatformResult synchronizeResource(int resourceId, Set<String> modulePrefixes) {
        PlatformTracer tracer = new PlatformTracer("ShardingManagerClient.synchronizeResource");
        List<ResourceShardState> states = new ResourceShardNameCacheClient(CacheFactory.getAnyInstance())
                .getResourceShardsRegion().get(resourceId);
        PlatformResult result = new PlatformResult(tracer);
        for (ResourceShardState state : states == null ? Collections.<ResourceShardState>emptyList() : states) {
            PlatformResult shardResult = call(state.getInstanceId(), "synchronizeResource", tracer, resourceId, modulePrefixes);
            result.addErrors(shardResult.getErrors());
        }
        tracer.end();
        return result;
    }

    /** Makes the shard of sourceInstanceId move the resource to the shard of destInstanceId. */
    public PlatformResult moveResource(String sourceInstanceId, Integer resourceId, String destInstanceId) {
        PlatformTracer tracer = new PlatformTracer("ShardingManagerClient.moveResource");
        PlatformResult result = call(sourceInstanceId, "moveResource", tracer, resourceId, destInstanceId);
        tracer.end();
        return result;
    }

    private PlatformResult call(String instanceId, String method, PlatformTracer tracer, Object... args) {
        return GemfireFunctionExecutor.onMembersPR(SERVER + "." + method, PlatformEnvironment.SHARD_PREFIX + instanceId,
                UserContextHolder.get(), args, PlatformResult.class, tracer);
    }
}
