/*
 * Reacts to changes in the symptom condition region by mirroring them into
 * SymptomConditionLocalCache. An updated policy value is passed to updateLocalCache, and a
 * destroyed entry is removed with removeLocalCache. Creates are not handled, since
 * CacheListenerAdapter leaves the other events as no-ops.
 */
package com.vmware.vcops.analytics.symptomdef;

import java.util.UUID;

import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SymptomConditionCacheListener extends
      CacheListenerAdapter<UUID, PolicySymptomCondition> {
   static Logger logger = LoggerFactory.getLogger(SymptomConditionCacheListener.class);

   public SymptomConditionCacheListener() {
      super();
   }

   /**
    * The event key is the policy id. Failures are logged so they do not propagate out of the
    * listener.
    */
   @Override
   public void afterUpdate(EntryEvent<UUID, PolicySymptomCondition> event) {
      try {
         if (logger.isDebugEnabled())
            logger.debug("Symptom condition cache: " + event.getKey() + " val:"
                  + event.getNewValue());
         // refresh the local cache with the updated region value
         boolean changed =
               SymptomConditionLocalCache.getInstance().updateLocalCache(event.getKey(), event.getNewValue());

         if (logger.isDebugEnabled())
            logger.debug("Updated symptom condition local cache for symptomId:" + event.getKey() + " = " + changed);
      } catch (Exception e) {
         logger.error("Failed to update the local symptom condition cache", e);
      }
   }

   @Override
   public void afterDestroy(EntryEvent<UUID, PolicySymptomCondition> entry) {
      if (logger.isDebugEnabled())
         logger.debug("Symptom condition region deleted:: policyId: "
               + entry.getKey() + " val:" + entry.getNewValue());
      // The result only feeds the debug log; unlike in afterUpdate, an exception here is not
      // caught.
      boolean changed = SymptomConditionLocalCache.getInstance().removeLocalCache(entry.getKey());
      if (logger.isDebugEnabled())
         logger.debug("Deleted symptom condition local cache for policyId:" + entry.getKey() + " = " + changed);
   }

}
