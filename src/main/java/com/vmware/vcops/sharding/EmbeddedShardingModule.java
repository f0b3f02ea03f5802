/*
 * Shared base for sharding modules that sit on an embedded data service. Subclasses fill the
 * shared fields: init sets server and supportServer, and lateInit sets service and shardingClient.
 * copyResource, deleteResource and synchronizeOwn each call lateInit before touching those fields,
 * so the service and client are resolved on first use and not at construction. Copy and
 * synchronize do nothing but log a warning when the destination equals this node's shard name.
 * Merging is reported as unsupported, and several lifecycle hooks do nothing.
 */
package com.vmware.vcops.sharding;

import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.rmi.AnalyticsControlClient;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.statsplatform.persistence.sharding.EmbeddedShardServerInterface;
import com.vmware.statsplatform.persistence.sharding.EmbeddedShardingClient;
import com.vmware.statsplatform.persistence.sharding.EmbeddedShardingSupportServerInterface;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.sharding.IShardingModule;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// factor out common methods of sharding modules of embedded persistence layer
public abstract class EmbeddedShardingModule implements IShardingModule {

   private static final Logger logger = LoggerFactory.getLogger(EmbeddedShardingModule.class);

   /**
    * Volatile, like shardingClient, so the double-checked lazy assignment in a subclass's lateInit
    * is seen fully built by other threads.
    */
   volatile IEmbeddedAbstractDataService service;
   /**
    * Set by the subclass in init and handed out by getAdditionalServers.
    */
   EmbeddedShardingSupportServerInterface supportServer;
   /**
    * Set by the subclass in init; getServer casts it to IShardingServer.
    */
   EmbeddedShardServerInterface server;
   volatile EmbeddedShardingClient shardingClient;
   /**
    * Read once when the object is built; each copy or synchronize compares its destination shard
    * against it.
    */
   protected String shardName = PlatformEnvironment.getShardInstanceName();


   @Override
   public String getGemfireServerName() {
      return shardName;
   }

   /**
    * Must leave service and shardingClient non-null, because the callers in this class use them
    * right after it returns. The subclasses use double-checked locking, so calling it on every
    * operation is cheap once both are set.
    */
   public abstract void lateInit();
   
   @Override
   public void doRun() {
   }

   @Override
   public IShardingServer getServer() {
      // The cast works because subclasses build server with a delegate created for
      // IShardingServer.class as well as their own interface.
      return (IShardingServer)server;
   }

   @Override
   public Collection<Object> getAdditionalServers() {
      // Always a one-element list; before init that element is null, so the list is not empty.
      return Arrays.asList((Object)supportServer);
   }

   @Override
   public void stop() {
   }

   @Override
   public boolean supportMergeResource() {
      return false;
   }

   @Override
   public void copyResource(Integer resourceId, String destShard) throws Exception {
      // Runs before validation so the client exists when the copy is forwarded.
      lateInit();
      // Throws IllegalArgumentException for a null or empty name, before the equality check could
      // dereference it.
      Validate.notEmpty(destShard, "destination shard name cannot be null");
      if(shardName.equals(destShard)) {
         logger.warn("synchronize {}: source and destination shard are the same: {}", resourceId, destShard);
         return;
      }
      shardingClient.copyResource(resourceId, destShard);
   }

   @Override
   public void deleteResource(Integer resourceId) throws Exception {
      lateInit();
      // Returns the number of removed items; nothing is logged when it is zero.
      int deleted = service.truncateByResource(resourceId);
      if(deleted > 0) {
         logger.info("deleted "+deleted+" items as part of rebalance or shutdown");
      }
   }

   @Override
   public PlatformResult mergeResources(int sourceResourceId, int targetResourceId, ResourceKey targetResourceKey) {
      //not supported so return no error
      return new PlatformResult();
   }

   @Override
   public void deleteAllResources() {
   }

   /**
    * Shared by synchronizeOwn. It follows the same guard as copyResource: lateInit, a non-empty
    * check, then a skip when source and destination are the same shard.
    */
   private void synchronizeResource(int resourceId, String destShardName) {
      lateInit();
      Validate.notEmpty(destShardName, "destination shard name cannot be null");
      if (shardName.equals(destShardName)) {
         logger.warn("synchronize {}: source and destination shard are the same: {}", resourceId, destShardName);
         return;
      }

      boolean synced = shardingClient.synchronize(resourceId, destShardName);

      // Caches are reloaded only for an AlarmShardingModule instance, and only when the client
      // reports that something was synchronized.
      if (this instanceof AlarmShardingModule && synced) {
         reloadResource(resourceId);
      }
   }

   protected void reloadResource(int resourceId) {
      // Reloads the caches for just this one resource id.
      AnalyticsControlClient.loadResourceCaches(Collections.singleton(resourceId), true);
      logger.info("ResourceId:"+resourceId+" marked for reload as module: "+getModuleName() + " may have updated local content.");
   }

   /**
    * Left as a no-op; only the own side of synchronization does work here.
    */
   @Override
   public void synchronizeRemote(String shardName, int resourceId) throws Exception {
   }

   @Override
   public void synchronizeOwn(int resourceId, String shardName) throws Exception {
      // Logs the shard name before the resource id, the reverse of the parameter order.
      logger.debug("synchronizeOwn( {}, {} )", shardName, resourceId);
      synchronizeResource(resourceId, shardName);
      
   }

   @Override
   public void prepareForSynch() {
   }

   @Override
   public void finaliseSynch() {
   }

}
