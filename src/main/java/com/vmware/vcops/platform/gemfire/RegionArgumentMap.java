package com.vmware.vcops.platform.gemfire;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A region function argument of keys with a value each: each member gets the entries of the
 * keys it holds.
 */
public class RegionArgumentMap<K, V> implements RegionArgument<K> {
   private static final long serialVersionUID = 1L;

   private final HashMap<K, V> map;

   public RegionArgumentMap(Map<K, V> map) {
      this.map = new HashMap<K, V>(map);
   }

   public Set<K> getKeys() {
      return new HashSet<K>(map.keySet());
   }

   public Object getArgumentFor(Set<K> localKeys) {
      Map<K, V> result = new HashMap<K, V>();
      for (K key : localKeys) {
         if (map.containsKey(key)) {
            result.put(key, map.get(key));
         }
      }
      return result;
   }
}
