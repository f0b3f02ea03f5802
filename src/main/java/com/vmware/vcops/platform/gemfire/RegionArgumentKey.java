package com.vmware.vcops.platform.gemfire;

import java.util.Collections;
import java.util.Set;

/**
 * A region function argument of one key: the member that holds the key gets the key itself.
 */
public class RegionArgumentKey<K> implements RegionArgument<K> {
   private static final long serialVersionUID = 1L;

   private final K key;

   public RegionArgumentKey(K key) {
      this.key = key;
   }

   public Set<K> getKeys() {
      return Collections.singleton(key);
   }

   public Object getArgumentFor(Set<K> localKeys) {
      return key;
   }
}
