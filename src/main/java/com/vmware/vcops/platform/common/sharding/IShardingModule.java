package com.vmware.vcops.platform.common.sharding;

import java.util.Collection;

import org.apache.geode.cache.Cache;

import com.galvarex.alive.common.adapter3.ResourceKey;
import com.vmware.vcops.platform.api.PlatformResult;

/**
 * A kind of per-resource data that lies in the shards (alarms, alerts, history, FSDB ...), as the
 * {@link ShardingManager} drives it: it starts and stops it, registers its servers, copies and
 * deletes the data of a resource when the resource moves to another shard, and synchronizes the
 * copies of a resource between shards.
 */
public interface IShardingModule {

    String getModuleName();

    /** the name of the shard (Geode server) the module serves */
    String getGemfireServerName();

    void init(Cache cache, String shardName);

    IShardingServer getServer();

    /** further objects that serve remote calls of the module (may hold null) */
    Collection<Object> getAdditionalServers();

    void doRun();

    void stop();

    boolean supportsSynchronization();

    boolean supportsRebalance();

    boolean supportMergeResource();

    /** Copies the data of the resource to the shard. */
    void copyResource(Integer resourceId, String destShard) throws Exception;

    /** Deletes the data of the resource from this shard. */
    void deleteResource(Integer resourceId) throws Exception;

    PlatformResult mergeResources(int sourceResourceId, int targetResourceId, ResourceKey targetResourceKey);

    void deleteAllResources();

    /** Brings the copy of the resource in the named shard up to date with this one. */
    void synchronizeRemote(String shardName, int resourceId) throws Exception;

    /** Brings the copy of the resource in this shard up to date with the one in the named shard. */
    void synchronizeOwn(int resourceId, String shardName) throws Exception;

    void prepareForSynch();

    void finaliseSynch();
}
