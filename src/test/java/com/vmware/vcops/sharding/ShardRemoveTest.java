package com.vmware.vcops.sharding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcops.platform.common.InitParam;
import com.vmware.vcops.platform.common.ResourceShardState;
import com.vmware.vcops.platform.common.sharding.ShardingManager;
import com.vmware.vcops.platform.distributedtask.DistributedTaskException;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * A removed shard stays out of the enforcer's balancing while its member runs: here shards 1 and 2 are one member,
 * and the manual move waits in an executor that is not started.
 */
class ShardRemoveTest {

    @Test
    void removedShardIsNotBalancedAgain() throws Exception {
        InitParam initParam = ShardMoveTest.startShards();
        try {
            ShardingManager manager = ShardingManager.getShardingManager();
            manager.setDistributedTaskExecutor(new DistributedTaskExecutor("SHARD_GROUP", null));
            initParam.resourceShardNameCache.getResourceShardsRegion().put(7,
                    new ArrayList<ResourceShardState>(Collections.singletonList(new ResourceShardState("1"))));
            initParam.resourceShardNameCache.getResourceShardsRegion().put(8,
                    new ArrayList<ResourceShardState>(Collections.singletonList(new ResourceShardState("2"))));

            manager.removeShards(Collections.singleton("Shard-2"));
            // the enforcer's scheme moves the removed shard's resource away instead of keeping it there
            assertEquals(Collections.singletonMap(8, "1"), manager.getShardBalancingScheme().getMoves());
            DistributedTaskException refused = assertThrows(DistributedTaskException.class,
                    () -> manager.removeShards(Collections.singleton("Shard-1")));
            assertTrue(refused.getMessage().startsWith("No shard is left"), refused.getMessage());
        } finally {
            ShardMoveTest.stopShards(initParam);
        }
    }
}
