package com.vmware.vcops.platform.common;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shares one String instance among equal strings held in memory; a string no longer held
 * anywhere else is dropped.
 */
public class StringReferenceCache {
   private static final StringReferenceCache instance = new StringReferenceCache();

   private final Map<String, WeakReference<String>> references = new WeakHashMap<String, WeakReference<String>>();

   private StringReferenceCache() {
   }

   public static StringReferenceCache getInstance() {
      return instance;
   }

   public synchronized String get(String value) {
      if (value == null) {
         return null;
      }
      WeakReference<String> ref = references.get(value);
      String shared = ref != null ? ref.get() : null;
      if (shared == null) {
         references.put(value, new WeakReference<String>(value));
         shared = value;
      }
      return shared;
   }
}
