package com.vmware.vcops.platform.gemfire;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A region function argument of a collection of keys: each member gets the set of the keys it
 * holds.
 */
public class RegionArgumentCollection<K> implements RegionArgument<K> {
   private static final long serialVersionUID = 1L;

   private final Set<K> keys;

   public RegionArgumentCollection(Collection<K> keys) {
      this.keys = new LinkedHashSet<K>(keys);
   }

   public Set<K> getKeys() {
      return keys;
   }

   public Object getArgumentFor(Set<K> localKeys) {
      Set<K> result = new LinkedHashSet<K>(keys);
      result.retainAll(localKeys);
      return result;
   }
}
