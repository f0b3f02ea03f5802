/*
 * Interns metric keys through a static weak map guarded by its own lock, so callers passing equal
 * keys get back the first instance that is still reachable.
 */
package com.vmware.vcops.platform.common;

import com.galvarex.alive.common.adapter3.MetricKey;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shares one MetricKey instance among all equal keys held in memory; a key no longer held
 * anywhere else is dropped.
 */
public class MetricKeyReferences {
   /**
    * Keys are weak and each value is a WeakReference, so an entry does not hold its own key
    * strongly and the garbage collector can drop it once no caller holds the key.
    */
   private static final Map<MetricKey, WeakReference<MetricKey>> references = new WeakHashMap<MetricKey, WeakReference<MetricKey>>();

   private MetricKeyReferences() {
   }

   public static MetricKey getMetricKey(MetricKey metricKey) {
      if (metricKey == null) {
         return null;
      }
      // WeakHashMap is not thread-safe, hence the lock around both the lookup and the put.
      synchronized (references) {
         WeakReference<MetricKey> ref = references.get(metricKey);
         // A cleared reference counts as absent, and the given key takes its place as the shared
         // instance.
         MetricKey shared = ref != null ? ref.get() : null;
         if (shared == null) {
            references.put(metricKey, new WeakReference<MetricKey>(metricKey));
            shared = metricKey;
         }
         return shared;
      }
   }

   public static MetricKey getMetricKey(String metricKey) {
      return metricKey == null ? null : getMetricKey(MetricKey.parseMetricKey(metricKey));
   }
}
