package com.vmware.vcops.platform.gemfire;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionShortcut;
import org.apache.geode.distributed.DistributedLockService;
import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.distributed.DistributedSystem;
import org.apache.log4j.Logger;

/**
 * A cyclic barrier across the members that created one: {@link #await(String)} returns when all
 * of them that are still in the system have reached the barrier of that name. The last to arrive
 * runs the barrier's action first. With one member it passes at once.
 */
public class DistributedCyclicBarrier {
   private static final Logger logger = Logger.getLogger(DistributedCyclicBarrier.class);

   public static final String BARRIER_REGION = "DISTRIBUTED_CYCLIC_BARRIER_REGION";
   private static final String PARTIES_PREFIX = "party:";
   private static final long POLL_MILLIS = 200L;

   private final DistributedSystem ds;
   private final String instanceName;
   private final Region<String, Serializable> region;
   private final DistributedLockService lockService;

   /** The members waiting at a barrier, in one of its generations. */
   private static class Generation implements Serializable {
      private static final long serialVersionUID = 1L;
      final long number;
      final HashSet<String> arrived = new HashSet<String>();

      Generation(long number) {
         this.number = number;
      }
   }

   public DistributedCyclicBarrier(Cache cache, String instanceName) {
      this.ds = cache.getDistributedSystem();
      this.instanceName = instanceName;
      synchronized (DistributedCyclicBarrier.class) {
         Region<String, Serializable> existing = cache.getRegion(BARRIER_REGION);
         region = existing != null ? existing
               : cache.<String, Serializable> createRegionFactory(RegionShortcut.REPLICATE).create(BARRIER_REGION);
         DistributedLockService service = DistributedLockService.getServiceNamed(BARRIER_REGION);
         lockService = service != null ? service : DistributedLockService.create(BARRIER_REGION, ds);
      }
      region.put(PARTIES_PREFIX + instanceName, ds.getDistributedMember().getId());
   }

   public void await(String barrierName) {
      await(barrierName, null);
   }

   /**
    * Waits for the other parties at barrierName; the last to arrive runs action (if any) before
    * all are released.
    */
   public void await(String barrierName, Runnable action) {
      long generation = arrive(barrierName, action);
      logger.info(instanceName + " waits at barrier " + barrierName);
      while (true) {
         Generation current = (Generation) region.get(barrierName);
         if (current == null || current.number != generation) {
            return; // tripped
         }
         try {
            Thread.sleep(POLL_MILLIS);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
         }
         // a party may have left the system: check again whether all that remain are here
         lockService.lock(barrierName, -1, -1);
         try {
            Generation now = (Generation) region.get(barrierName);
            if (now == null || now.number != generation || arrive(barrierName, action) != generation) {
               return;
            }
         } finally {
            lockService.unlock(barrierName);
         }
      }
   }

   /**
    * Records this party at the barrier and trips it when all live parties are there; returns the
    * generation that this party waits in (already over when tripped).
    */
   private long arrive(String barrierName, Runnable action) {
      lockService.lock(barrierName, -1, -1);
      try {
         Generation generation = (Generation) region.get(barrierName);
         if (generation == null) {
            generation = new Generation(0);
         }
         generation.arrived.add(instanceName);
         if (generation.arrived.containsAll(liveParties())) {
            if (action != null) {
               action.run();
            }
            region.put(barrierName, new Generation(generation.number + 1));
            logger.info("Barrier " + barrierName + " passed by " + generation.arrived);
            return generation.number;
         }
         region.put(barrierName, generation);
         return generation.number;
      } finally {
         lockService.unlock(barrierName);
      }
   }

   private Set<String> liveParties() {
      Set<String> liveIds = new HashSet<String>();
      liveIds.add(ds.getDistributedMember().getId());
      for (DistributedMember member : ds.getAllOtherMembers()) {
         liveIds.add(member.getId());
      }
      Set<String> parties = new HashSet<String>();
      for (String key : region.keySet()) {
         if (key.startsWith(PARTIES_PREFIX) && liveIds.contains(region.get(key))) {
            parties.add(key.substring(PARTIES_PREFIX.length()));
         }
      }
      return parties;
   }
}
