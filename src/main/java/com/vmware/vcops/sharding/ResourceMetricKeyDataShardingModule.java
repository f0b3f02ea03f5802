/*
 * Sharding module for resource metric key data. init creates the delegate server returned by
 * getServer, and there are no additional servers. It reports support for synchronization,
 * rebalance and merge, but synchronization, copy, delete and the lifecycle hooks have empty
 * bodies, and mergeResources returns an empty PlatformResult, so the module mainly exists to
 * register its server.
 */
package com.vmware.vcops.sharding;

import com.galvarex.alive.common.adapter3.ResourceKey;
import com.vmware.vcops.controller.rmkds.IResourceMetricKeyDataShardingServer;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.sharding.IShardingModule;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

import java.util.Collection;

import org.apache.geode.cache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceMetricKeyDataShardingModule implements IShardingModule {

   private final static Logger logger = LoggerFactory.getLogger(ResourceMetricKeyDataShardingModule.class);
   
   /**
    * Null until init runs.
    */
   private IResourceMetricKeyDataShardingServer shardingServer = null;

   @Override
   public String getModuleName() {
      // The prefix plus the shard instance name, so each shard has its own module name.
      return "resourceMetricKeyDataService"+PlatformEnvironment.getShardInstanceName();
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
      //not used
   }

   @Override
   public void init(Cache cache, String name) {
      // Built by the server class's factory method; the result must also implement IShardingServer
      // for getServer's cast to work.
      shardingServer = ResourceMetricKeyDataShardingServer.createInstance();
   }

   @Override
   public IShardingServer getServer() {
      return (IShardingServer) shardingServer;
   }
   
   @Override
   public Collection<Object> getAdditionalServers() {
      // Null, not an empty collection; callers must handle that case.
      return null;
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
      //not supported so return no error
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
}
