/*
 * Bundles the handles a process builds at startup into public final fields, which the constructor
 * fills from its arguments and components read directly. Only resourceShardNameCache can be
 * assigned after construction, and it stays null until a process sets it.
 */
package com.vmware.vcops.platform.common;

import com.vmware.vcops.federation.LDUService;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.controller.ControllerClient;
import com.vmware.vcops.platform.common.dt.DTClient;
import com.vmware.vcops.platform.common.fsdb.FsdbClient;
import com.vmware.vcops.platform.common.fsdb.FsdbServerClient;
import com.vmware.vcops.platform.common.sharding.IResourceShardNameCache;
import com.vmware.vcops.platform.gemfire.DistributedCyclicBarrier;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;
import com.vmware.vcops.platform.gemfire.GemfireProperties;
import com.vmware.vcops.platform.gemfire.StartupBarrier;

import org.apache.geode.cache.Cache;

/**
 * What a process hands to its components at startup: its Geode cache, the clients of the
 * other components, the barriers and the function handler.
 */
public class InitParam {
   public final boolean standalone;
   public final LDUService lduService;
   public final Cache gemfireCache;
   public final GemfireProperties gemfireProperties;
   public final GemfireFunctionHandler gemfireFunctionHandler;
   public final ControllerClient controllerClient;
   public final AnalyticsClient analyticsClient;
   public final FsdbClient fsdbClient;
   public final FsdbServerClient fsdbServerClient;
   public final DTClient dtClient;
   public final PlatformEventSender platformEventSender;
   public final StartupBarrier startupBarrier;
   public final DistributedCyclicBarrier barrier;
   // set after construction by the processes that use the resource to shard region
   public IResourceShardNameCache resourceShardNameCache;

   public InitParam(boolean standalone, LDUService lduService, Cache gemfireCache, GemfireProperties gemfireProperties,
         GemfireFunctionHandler gemfireFunctionHandler, ControllerClient controllerClient,
         AnalyticsClient analyticsClient, FsdbClient fsdbClient, FsdbServerClient fsdbServerClient,
         DTClient dtClient, PlatformEventSender platformEventSender, StartupBarrier startupBarrier,
         DistributedCyclicBarrier barrier, boolean historicViewModeEnabled, boolean historicMode) {
      // Each argument is stored exactly as given with no null check, so a component handed a null
      // client sees null in that field.
      this.standalone = standalone;
      this.lduService = lduService;
      this.gemfireCache = gemfireCache;
      this.gemfireProperties = gemfireProperties;
      this.gemfireFunctionHandler = gemfireFunctionHandler;
      this.controllerClient = controllerClient;
      this.analyticsClient = analyticsClient;
      this.fsdbClient = fsdbClient;
      this.fsdbServerClient = fsdbServerClient;
      this.dtClient = dtClient;
      this.platformEventSender = platformEventSender;
      this.startupBarrier = startupBarrier;
      this.barrier = barrier;
   }

   /**
    * Returns the public controllerClient field itself, the same handle that reading the field
    * gives.
    */
   public ControllerClient getControllerClient() {
      return controllerClient;
   }
}
