/*
 * Sharding module for metric-violation data on the embedded base. init wires a delegate server and
 * a support server, and lateInit resolves the data service bean and the sharding client from the
 * analytics main object. It reports no synchronization or rebalance support; copy, delete and
 * synchronizeOwn still work through the base class.
 */
package com.vmware.vcops.sharding;

import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alert.IMetricViolationDataService;
import com.vmware.statsplatform.persistence.sharding.EmbeddedShardServerInterface;
import com.vmware.statsplatform.persistence.sharding.EmbeddedShardingClient;
import com.vmware.statsplatform.persistence.sharding.MetricViolationShardServerInterface;
import com.vmware.statsplatform.persistence.sharding.MetricViolationShardingSupportServer;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

import org.apache.geode.cache.Cache;

public class MetricViolationShardingModule extends EmbeddedShardingModule {

   @Override
   public String getModuleName() {
      return "metricViolation"+PlatformEnvironment.getShardInstanceName();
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
      // The delegate is created for MetricViolationShardServerInterface and IShardingServer and
      // cast to EmbeddedShardServerInterface, so the interface given here must extend the one the
      // cast expects.
      server = (EmbeddedShardServerInterface) ShardingDelegator.createDelegate(new MetricViolationShardingServer(), MetricViolationShardServerInterface.class, IShardingServer.class); 
      supportServer = new MetricViolationShardingSupportServer();
   }

   @Override
   public void lateInit() {
      // Double-checked locking on this module; the base field is volatile, so the outer check
      // without the lock is enough once the field is set.
      if (service == null) {
         synchronized (this) {
            if (service == null) {
               service = (IMetricViolationDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.METRIC_VIOLATION);
            }
         }
      }


      // A separate guarded block, so the client is resolved even after the service has been set.
      if (shardingClient == null) {
         synchronized (this) {
            if (shardingClient == null) {
               // Needs AnalyticsMain.analytics to be set up before the first operation that calls
               // lateInit.
               shardingClient = (EmbeddedShardingClient) AnalyticsMain.analytics.getMetricViolationShardingClient();
            }
         }
      }

   }
}
