package com.vmware.vcops.platform.gemfire;

import com.vmware.vcops.platform.common.PlatformEnvironment;

import org.apache.geode.cache.Operation;
import org.apache.geode.cache.RegionEvent;
import org.apache.geode.cache.util.RegionMembershipListenerAdapter;
import org.apache.log4j.Logger;

/**
 * Watches the members that hold a region: logs those that leave or crash, and ends this process
 * when it is itself forced out of the distributed system, so that its service wrapper restarts
 * it into the system.
 */
public class DisconnectionCacheListener<K, V> extends RegionMembershipListenerAdapter<K, V> {
   private static final Logger logger = Logger.getLogger(DisconnectionCacheListener.class);

   @Override
   public void afterRemoteRegionDeparture(RegionEvent<K, V> event) {
      logger.info("Member " + event.getDistributedMember() + " left region " + event.getRegion().getFullPath());
   }

   @Override
   public void afterRemoteRegionCrash(RegionEvent<K, V> event) {
      logger.warn("Member " + event.getDistributedMember() + " crashed, region " + event.getRegion().getFullPath());
   }

   @Override
   public void afterRegionDestroy(RegionEvent<K, V> event) {
      if (event.getOperation() == Operation.FORCED_DISCONNECT) {
         logger.error("This member was forced out of the distributed system (region " + event.getRegion().getFullPath()
               + "), exiting");
         // not on the Geode thread that reports the disconnect
         new Thread("DisconnectionExit") {
            @Override
            public void run() {
               PlatformEnvironment.exitSystem(-1);
            }
         }.start();
      }
   }
}
