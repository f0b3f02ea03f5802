/*
 * Sharding module for historical data. init creates the main and support delegate servers, and
 * doRun and stop start and stop the retention cleaner bean. Synchronize, copy and delete are
 * passed on to a history shard client, which is fetched lazily from the controller's data service
 * container or injected through the setter. The direction of synchronization is carried by which
 * shard-name argument is null. Merges are handled by a new MergeHisResourcesManager on each call.
 */
package com.vmware.vcops.sharding;

import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.controller.ControllerMain;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.his.IHisRetentionCleaner;
import com.vmware.statsplatform.persistence.his.IHisShardClient;
import com.vmware.statsplatform.persistence.his.IHisShardServer;
import com.vmware.statsplatform.persistence.his.IHisShardSupportServer;
import com.vmware.vcops.controller.data.utils.MergeHisResourcesManager;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.sharding.IShardingModule;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

import java.util.Arrays;
import java.util.Collection;

import org.apache.geode.cache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HisShardingModule implements IShardingModule {

   private final static Logger logger = LoggerFactory.getLogger(HisShardingModule.class);
   
   /**
    * Both servers stay null until init runs, so getServer and getAdditionalServers return null
    * values before then.
    */
   private IHisShardServer shardingServer = null;
   private IHisShardSupportServer supportShardingServer = null;

   /**
    * Filled by getShardClient on first use or replaced through setShardClient.
    */
   private IHisShardClient shardClient = null;

   @Override
   public String getModuleName() {
      return "his"+PlatformEnvironment.getShardInstanceName();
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
      // Looked up by bean name on each call; stop looks up the same bean to stop it.
      IHisRetentionCleaner hisRetentionCleaner = SpringService.getInstance().getBean("hisRetentionCleaner", IHisRetentionCleaner.class);
      hisRetentionCleaner.start();
   }

   @Override
   public void init(Cache cache, String name) {
      shardingServer = HisShardServer.createInstance();
      supportShardingServer = HisShardSupportServer.createInstance();
   }

   @Override
   public IShardingServer getServer() {
      return (IShardingServer) shardingServer;
   }

   @Override
   public Collection<Object> getAdditionalServers() {
      return Arrays.asList((Object)supportShardingServer);
   }

   /**
    * Lazily takes the client from the controller's data service container when none has been set.
    */
   public IHisShardClient getShardClient() {
      if(shardClient == null) {
         shardClient = ControllerMain.controller.getDataServiceContainer().getHisShardClient();
      }
      return shardClient;
   }

   public void setShardClient(IHisShardClient shardClient) {
      // Setting null makes the next getShardClient call look the client up again.
      this.shardClient = shardClient;
   }

   @Override
   public void stop() {
      IHisRetentionCleaner hisRetentionCleaner = SpringService.getInstance().getBean("hisRetentionCleaner", IHisRetentionCleaner.class);
      hisRetentionCleaner.stopAndWait(0L);
   }

   private void synchronizeResource(int resourceId, String sourceShardName, String destShardName){
      // Exactly one of the two shard names is non-null, and that one tells the client which side
      // this shard is on.
      getShardClient().synchronizeResource(resourceId, sourceShardName, destShardName);
   }

   @Override
   public void synchronizeRemote(String fsdbName, int resourceId) throws Exception {
      logger.debug("synchronizeRemote( {}, {} )", fsdbName, resourceId);
      // For example, synchronizeRemote("s2", 7) becomes synchronizeResource(7, null, "s2"), with
      // the given name as destination.
      synchronizeResource(resourceId, null, fsdbName);
   }

   @Override
   public void synchronizeOwn(int resourceId, String fsdbName) throws Exception {
      logger.debug("synchronizeOwn( {}, {} )", fsdbName, resourceId);
      // For example, synchronizeOwn(7, "s2") becomes synchronizeResource(7, "s2", null), with the
      // given name as source.
      synchronizeResource(resourceId, fsdbName, null);
   }

   @Override
   public void copyResource(Integer resourceId, String shard) throws Exception {
      logger.debug("copyResource(): id {} shard {}", resourceId, shard);
      getShardClient().copyResource(resourceId, shard);
   }

   @Override
   public void deleteResource(Integer resourceId) throws Exception {
      logger.debug("deleteResource(): id {} shard {}", resourceId);
      // The resource's data is removed first, then the resource is detached from its parents, as
      // two separate client calls.
      getShardClient().removeResourceData(resourceId, null);
      getShardClient().removeChildFromParents(resourceId);
   }
   
   @Override
   public PlatformResult mergeResources(int sourceResourceId, int targetResourceId, ResourceKey targetResourceKey) {
      // A new manager is built for each merge, so no state carries over between calls.
      MergeHisResourcesManager mergeHisResourcesManager = new MergeHisResourcesManager();
      return mergeHisResourcesManager.mergeResources(sourceResourceId, targetResourceId, targetResourceKey);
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
