package com.vmware.vcops.platform.gemfire;

import com.vmware.vcops.federation.LDUService;
import com.vmware.vcops.platform.api.model.common.info.StartupState;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionShortcut;
import org.apache.log4j.Logger;

/**
 * The start of the slices of an LDU. When the node's settings ask the slices to wait for the
 * master node, a starting slice waits here until the start of its LDU is triggered
 * ({@link #triggerStart()}, from any slice) or until it is the only member of the system; the
 * trigger is kept in a replicated region, so slices that join later pass at once.
 */
public class StartupBarrier {
   private static final Logger logger = Logger.getLogger(StartupBarrier.class);

   public static final String STARTUP_BARRIER_REGION = "STARTUP_BARRIER_REGION";
   private static final long POLL_MILLIS = 1000L;

   private final Region<String, Boolean> region;
   private final String startKey;
   private final StartupState startupState = new StartupState();

   public StartupBarrier(Cache cache, String instanceName, LDUService lduService,
         GemfireFunctionHandler functionHandler, GemfireProperties gemfireProperties) {
      synchronized (StartupBarrier.class) {
         Region<String, Boolean> existing = cache.getRegion(STARTUP_BARRIER_REGION);
         region = existing != null ? existing
               : cache.<String, Boolean> createRegionFactory(RegionShortcut.REPLICATE).create(STARTUP_BARRIER_REGION);
      }
      startKey = "START:" + lduService.getThisLDUId();
      if (gemfireProperties.waitForMasterNodeEnabled()) {
         logger.info(instanceName + " waits for the start of its LDU");
         while (!region.containsKey(startKey)) {
            if (cache.getDistributedSystem().getAllOtherMembers().isEmpty()) {
               logger.info(instanceName + " is the only member, starting");
               triggerStart();
               break;
            }
            try {
               Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               throw new IllegalStateException("Interrupted while waiting for the start of the LDU");
            }
         }
      }
   }

   /** Lets the waiting slices of the LDU start. */
   public void triggerStart() {
      region.put(startKey, Boolean.TRUE);
   }

   public StartupState getStartupState() {
      return startupState;
   }
}
