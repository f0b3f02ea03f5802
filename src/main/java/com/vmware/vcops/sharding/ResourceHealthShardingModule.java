/*
 * Sharding module for resource-health data on the embedded base, built the same way as the
 * metric-violation module. init wires a delegate server and a support server, and lateInit lazily
 * resolves the RESOURCE_HEALTH data service bean and the resource-health sharding client. It
 * reports no synchronization or rebalance support.
 */
package com.vmware.vcops.sharding;

import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alert.IResourceHealthDataService;
import com.vmware.statsplatform.persistence.sharding.EmbeddedShardServerInterface;
import com.vmware.statsplatform.persistence.sharding.EmbeddedShardingClient;
import com.vmware.statsplatform.persistence.sharding.ResourceHealthShardServerInterface;
import com.vmware.statsplatform.persistence.sharding.ResourceHealthShardingSupportServer;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

import org.apache.geode.cache.Cache;

public class ResourceHealthShardingModule extends EmbeddedShardingModule {

   @Override
   public String getModuleName() {
      return "resourceHealth"+PlatformEnvironment.getShardInstanceName();
   }
   
   @Override
   public boolean supportsSynchronization() {
      return false;
   }
   
   @Override
   public boolean supportsRebalance() {
      return false;
   }

   public void init(Cache cache, String shardName) {
      // The delegate is built for ResourceHealthShardServerInterface and IShardingServer, then
      // cast to EmbeddedShardServerInterface for the base field.
      server = (EmbeddedShardServerInterface) ShardingDelegator.createDelegate(new ResourceHealthShardingServer(), ResourceHealthShardServerInterface.class, IShardingServer.class); 
      supportServer = new ResourceHealthShardingSupportServer();
   }

   @Override
   public void lateInit() {
      // Double-checked locking on this module, which relies on the base field being volatile.
      if (service == null) {
         synchronized (this) {
            if (service == null) {
               service = (IResourceHealthDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.RESOURCE_HEALTH);
            }
         }
      }


      // Checked apart from the service, so each reference is filled on its own.
      if (shardingClient == null) {
         synchronized (this) {
            if (shardingClient == null) {
               // Depends on AnalyticsMain.analytics being set up before the first copy, delete or
               // synchronize.
               shardingClient = (EmbeddedShardingClient) AnalyticsMain.analytics.getResourceHealthShardingClient();
            }
         }
      }

   }
}
