/*
 * Presents the keys of a replicated Geode region as a java.util.Set, each key stored with
 * Boolean.TRUE, so add, remove and contains act on the region that every member shares.
 */
package com.vmware.vcops.platform.gemfire;

import java.util.AbstractSet;
import java.util.Iterator;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionShortcut;

/**
 * A set shared by the members: its elements are the keys of a replicated Geode region.
 */
public class GemFireSet<T> extends AbstractSet<T> {
   private final Region<T, Boolean> region;

   public GemFireSet(Cache cache, String regionName) {
      // The class lock keeps two constructors in this JVM from both finding no region and both
      // trying to create it.
      synchronized (GemFireSet.class) {
         Region<T, Boolean> existing = cache.getRegion(regionName);
         region = existing != null ? existing
               : cache.<T, Boolean> createRegionFactory(RegionShortcut.REPLICATE).create(regionName);
      }
   }

   @Override
   public boolean add(T element) {
      // putIfAbsent returns null only when the key was absent, so adding a duplicate returns
      // false.
      return region.putIfAbsent(element, Boolean.TRUE) == null;
   }

   @Override
   public boolean contains(Object element) {
      return region.containsKey(element);
   }

   @Override
   public boolean remove(Object element) {
      return region.remove(element) != null;
   }

   @Override
   public Iterator<T> iterator() {
      return region.keySet().iterator();
   }

   @Override
   public int size() {
      return region.size();
   }
}
