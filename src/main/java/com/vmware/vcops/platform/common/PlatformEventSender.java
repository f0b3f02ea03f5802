/*
 * Builds a per-member event bus on a Geode replicated region. send writes an event under a
 * member-unique key and deletes it at once, and the cache listener added in the constructor reacts
 * to each create by calling the handlers this instance holds for the event's type. Handlers are
 * kept per type in a concurrent map of copy-on-write lists, so a handler can be registered while
 * events are being delivered.
 */
package com.vmware.vcops.platform.common;

import com.vmware.vcops.platform.api.event.common.PlatformEvent;
import com.vmware.vcops.platform.api.event.common.PlatformEventEnum;
import com.vmware.vcops.platform.api.event.common.PlatformEventHandler;
import com.vmware.vcops.platform.api.model.common.info.GemfireInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionShortcut;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.apache.log4j.Logger;

/**
 * The platform event bus: an event sent by any member is put into a replicated Geode region,
 * and every member hands it to the handlers registered there for its kind.
 */
public class PlatformEventSender {
   private static final Logger logger = Logger.getLogger(PlatformEventSender.class);

   public static final String PLATFORM_EVENT_REGION = "PLATFORM_EVENT_REGION";

   private final Region<String, PlatformEvent> region;
   private final String memberId;
   private final AtomicLong sequence = new AtomicLong();
   private final Map<PlatformEventEnum, List<PlatformEventHandler>> handlers =
         new ConcurrentHashMap<PlatformEventEnum, List<PlatformEventHandler>>();

   public PlatformEventSender(Cache cache) {
      memberId = cache.getDistributedSystem().getDistributedMember().getId();
      EventListener listener = new EventListener();
      // Creating or looking up the region under a class-wide lock stops two instances in one JVM
      // from both trying to create it; a later instance adds its own listener to the existing
      // region.
      synchronized (PlatformEventSender.class) {
         Region<String, PlatformEvent> existing = cache.getRegion(PLATFORM_EVENT_REGION);
         if (existing == null) {
            region = cache.<String, PlatformEvent> createRegionFactory(RegionShortcut.REPLICATE)
                  .addCacheListener(listener).create(PLATFORM_EVENT_REGION);
         } else {
            region = existing;
            region.getAttributesMutator().addCacheListener(listener);
         }
      }
   }

   public void registerHandler(PlatformEventEnum eventType, PlatformEventHandler handler) {
      List<PlatformEventHandler> list = handlers.get(eventType);
      if (list == null) {
         // Using putIfAbsent and then a fresh get means two threads that register the first
         // handler of a type both add to the same list.
         handlers.putIfAbsent(eventType, new CopyOnWriteArrayList<PlatformEventHandler>());
         list = handlers.get(eventType);
      }
      list.add(handler);
   }

   /**
    * Sends the event to the handlers of all members; the region keeps no events.
    */
   public void send(PlatformEvent event) {
      // The member id plus a local counter gives keys that are unique across members, for example
      // "member1:1" and then "member1:2", so concurrent sends do not overwrite each other.
      String key = memberId + ":" + sequence.incrementAndGet();
      if (logger.isDebugEnabled()) {
         logger.debug("Sending platform event " + event);
      }
      region.put(key, event);
      // The put fires afterCreate on each member holding the region, and the destroy right after
      // keeps the region empty.
      region.destroy(key);
   }

   public GemfireInfo.RegionInfo getRegionInfo() {
      return new GemfireInfo.RegionInfo(region);
   }

   private class EventListener extends CacheListenerAdapter<String, PlatformEvent> {
      @Override
      public void afterCreate(EntryEvent<String, PlatformEvent> entryEvent) {
         PlatformEvent event = entryEvent.getNewValue();
         List<PlatformEventHandler> list = event != null ? handlers.get(event.getEventType()) : null;
         // Events of a type with no registered handler, and null values, are ignored.
         if (list == null) {
            return;
         }
         for (PlatformEventHandler handler : list) {
            // Each handler runs in its own try, so a failing handler is logged and the remaining
            // handlers still get the event.
            try {
               handler.onPlatformEvent(event);
            } catch (Exception e) {
               logger.error("Platform event handler failed on " + event + ": " + e.getMessage(), e);
            }
         }
      }
   }
}
