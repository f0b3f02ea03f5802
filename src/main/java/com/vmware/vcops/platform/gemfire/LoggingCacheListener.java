/*
 * Turns the entry and region events of a Geode region into debug log lines. The four entry
 * callbacks share one formatter that writes the region path, the key and the action, and adds the
 * sending member when the event came from another member.
 */
package com.vmware.vcops.platform.gemfire;

import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.RegionEvent;
import org.apache.log4j.Logger;

/**
 * Logs the events of a region at debug level.
 */
public class LoggingCacheListener<K, V> extends DefaultCacheListener<K, V> {
   private static final Logger logger = Logger.getLogger(LoggingCacheListener.class);

   @Override
   public void afterCreate(EntryEvent<K, V> event) {
      log("created", event);
   }

   @Override
   public void afterUpdate(EntryEvent<K, V> event) {
      log("updated", event);
   }

   @Override
   public void afterDestroy(EntryEvent<K, V> event) {
      log("destroyed", event);
   }

   @Override
   public void afterInvalidate(EntryEvent<K, V> event) {
      log("invalidated", event);
   }

   @Override
   public void afterRegionDestroy(RegionEvent<K, V> event) {
      if (logger.isDebugEnabled()) {
         logger.debug("Region " + event.getRegion().getFullPath() + " destroyed (" + event.getOperation() + ")");
      }
   }

   private void log(String what, EntryEvent<K, V> event) {
      // The isDebugEnabled check keeps the string building and the calls on the event from running
      // when debug logging is off.
      if (logger.isDebugEnabled()) {
         logger.debug(event.getRegion().getFullPath() + ": " + event.getKey() + " " + what
               + (event.isOriginRemote() ? " by " + event.getDistributedMember() : ""));
      }
   }
}
