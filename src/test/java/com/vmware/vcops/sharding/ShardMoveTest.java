/*
 * startShards boots one Geode cache that joins the groups of shards 1 and 2, then initializes the
 * sharding manager on it. stopShards tears things down in the reverse order: manager, Spring
 * services, then cache. Both are static and package-visible because other sharding tests reuse
 * them. The test adds an alarm module and stores resource 7 with shard 1 as its owner, plus one
 * alarm for it. It then moves the resource to shard 2 and checks the new owner and that the alarm
 * can still be fetched.
 */
package com.vmware.vcops.sharding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.galvarex.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.sharding.AlarmShardingClient;
import com.vmware.vcops.platform.common.InitParam;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceShardState;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;
import com.vmware.vcops.platform.common.sharding.ShardingManager;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.execute.FunctionService;
import org.junit.jupiter.api.Test;

/**
 * A resource moved by the sharding manager to another shard keeps its alarms where the shards share the replicated
 * persistence regions: here shards 1 and 2 are one member.
 */
class ShardMoveTest {

    /** One member that runs shards 1 and 2, with its sharding manager. */
    static InitParam startShards() {
        PlatformEnvironment.initialize("1");
        // A multicast port of 0 and no locators keep this Geode cache standalone. The groups
        // setting places the one member in Shard-1 and Shard-2 at once.
        Cache cache = new CacheFactory().set("mcast-port", "0").set("locators", "").set("log-level", "error")
                .set("jmx-manager", "false").set("groups", "ANALYTICS_GROUP,SHARD_GROUP,Shard-1,Shard-2").create();
        // the handler registers itself once a JVM; closing an earlier cache dropped it
        FunctionService.registerFunction(GemfireFunctionHandler.getInstance());
        // Only the cache and the function handler are given; every other service argument is null
        // or false.
        InitParam initParam = new InitParam(true, null, cache, null, GemfireFunctionHandler.getInstance(), null, null, null, null,
                null, null, null, null, false, false);
        // This must follow the function registration, since the manager is built on the cache and
        // handler in initParam.
        ShardingManager.initAndgetShardServer(initParam);
        return initParam;
    }

    /**
     * The manager stops before Spring and the cache shut down, so it stops while those services
     * are still up.
     */
    static void stopShards(InitParam initParam) {
        ShardingManager.getShardingManager().stop();
        SpringService.getInstance().shutdown();
        initParam.gemfireCache.close();
    }

    @Test
    void movedResourceKeepsItsAlarms() {
        InitParam initParam = startShards();
        try {
            ShardingManager manager = ShardingManager.getShardingManager();
            AlarmShardingModule module = new AlarmShardingModule();
            // the client that AnalyticsMain hands the module
            module.shardingClient = new AlarmShardingClient();
            // The module's client is set before addModule, so the module has it from the moment
            // the manager holds it.
            manager.addModule(module);
            XDBDocumentID vm = new XDBDocumentID(ObjectType.RESOURCE, UUID.randomUUID().toString(), 7);
            // The resource record uses the XDB id with key 7, the same key the shard region and
            // the move use below.
            SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class).insertOrUpdateResources(
                    Collections.singletonList(new ResourceData(vm, new ResourceKey("vm-7", "VirtualMachine", "VMWARE"), null, null, 5,
                            ResourceFlagEnum.RESOURCE_STATE_ACTIVE, false)));
            // Resource 7 starts with a single shard state naming shard 1 as its owner.
            initParam.resourceShardNameCache.getResourceShardsRegion().put(7,
                    new ArrayList<ResourceShardState>(Collections.singletonList(new ResourceShardState("1"))));
            AlarmData alarm = new AlarmData();
            alarm.setResourceId(vm);
            alarm.setStartTimeUTC(60000);
            alarm.setCancelTimeUTC(0L);
            AlarmShardingClient alarms = new AlarmShardingClient();
            // insert answers the alarm's id, which the fetch after the move needs.
            XDBDocumentID alarmId = alarms.insert(alarm);

            // moveResource returns a result whose anyFailure must be false for the owner check
            // that follows to mean anything.
            assertFalse(manager.moveResource(7, "2").anyFailure());
            assertEquals("2", ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor().getOwnerInstanceId(7));
            // The alarm is looked up by resource 7 and its id after the owner has changed to shard
            // 2.
            assertNotNull(alarms.fetchById(7, alarmId), "the moved resource lost its alarm");
        } finally {
            stopShards(initParam);
        }
    }
}
