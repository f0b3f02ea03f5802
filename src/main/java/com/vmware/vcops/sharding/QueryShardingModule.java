/*
 * Sharding module for the query service. Its only work is in init, which creates the
 * QueryShardServer delegate returned by getServer. It reports support for synchronization,
 * rebalance and merge, yet every resource operation and lifecycle hook has an empty body, and
 * mergeResources returns an empty PlatformResult.
 */
package com.vmware.vcops.sharding;

import com.galvarex.alive.common.adapter3.ResourceKey;
import com.vmware.vcops.controller.query.IQueryShardServer;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.sharding.IShardingModule;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

import java.util.Collection;

import org.apache.geode.cache.Cache;

public class QueryShardingModule implements IShardingModule {

   /**
    * Null until init runs; getServer returns it as is.
    */
   private IQueryShardServer shardingServer = null;

   @Override
   public String getModuleName() {
      // The prefix plus the shard instance name, so the module name differs on each shard.
      return "queryService" + PlatformEnvironment.getShardInstanceName();
   }

   @Override
   public String getGemfireServerName() {
      return PlatformEnvironment.getShardInstanceName();
   }

   @Override
   public boolean supportsSynchronization() {
      return true;
   }

   @Override
   public boolean supportsRebalance() {
      return true;
   }

   @Override
   public boolean supportMergeResource() {
      return true;
   }

   @Override
   public void doRun() {
   }

   @Override
   public void init(Cache cache, String name) {
      shardingServer = QueryShardServer.createInstance();
   }

   @Override
   public IShardingServer getServer() {
      // The cast works because createInstance builds the delegate for IShardingServer.class as
      // well.
      return (IShardingServer) shardingServer;
   }

   @Override
   public void stop() {
   }

   @Override
   public void synchronizeRemote(String fsdbName, int resourceId) throws Exception {
   }

   @Override
   public void synchronizeOwn(int resourceId, String fsdbName) throws Exception {
   }

   @Override
   public void copyResource(Integer resourceId, String shard) throws Exception {
   }

   @Override
   public void deleteResource(Integer resourceId) throws Exception {
   }

   @Override
   public PlatformResult mergeResources(int sourceResourceId, int targetResourceId, ResourceKey targetResourceKey) {
      // not supported so return no error
      return new PlatformResult();
   }
   
   @Override
   public void deleteAllResources() {
   }

   @Override
   public void prepareForSynch() {
   }

   @Override
   public void finaliseSynch() {
   }

   @Override
   public Collection<Object> getAdditionalServers() {
      // Returns null rather than an empty collection, so callers must handle null.
      return null;
   }

}
