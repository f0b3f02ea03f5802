/*
 * Value key whose equals, hashCode and compareTo all use the same two fields and accept null in
 * either. The fields are public and writable, so a key must not be changed while it sits in a hash
 * or sorted map.
 */
package com.vmware.vcops.platform.common;

import java.io.Serializable;

/**
 * A resource kind, named by its adapter kind and its resource kind. Ordered by adapter kind, then
 * resource kind (null first), as the tree's sorted maps of kinds need.
 */
public class ResourceKindKey implements Serializable, Comparable<ResourceKindKey> {
   private static final long serialVersionUID = 1L;

   public String adapterKind;
   public String resourceKind;

   public ResourceKindKey(String adapterKind, String resourceKind) {
      this.adapterKind = adapterKind;
      this.resourceKind = resourceKind;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof ResourceKindKey)) {
         return false;
      }
      ResourceKindKey other = (ResourceKindKey) obj;
      return equal(adapterKind, other.adapterKind) && equal(resourceKind, other.resourceKind);
   }

   private static boolean equal(String a, String b) {
      return a == null ? b == null : a.equals(b);
   }

   @Override
   public int hashCode() {
      // Consistent with equals, because a null field hashes as 0; for example, ("A", null) hashes
      // to 31 times the hash of "A".
      return 31 * (adapterKind == null ? 0 : adapterKind.hashCode()) + (resourceKind == null ? 0 : resourceKind.hashCode());
   }

   @Override
   public int compareTo(ResourceKindKey other) {
      int byAdapterKind = compare(adapterKind, other.adapterKind);
      // For example, ("A", null) against ("A", "B") ties on adapter kind, and compare(null, "B")
      // then gives -1, so the null resource kind sorts first.
      return byAdapterKind != 0 ? byAdapterKind : compare(resourceKind, other.resourceKind);
   }

   private static int compare(String a, String b) {
      return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
   }

   @Override
   public String toString() {
      // Null fields print as "null", for example "A:null".
      return adapterKind + ":" + resourceKind;
   }
}
