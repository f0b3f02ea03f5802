/*
 * Wraps an LDU id string so that two LDUIDs with the same text are equal and hash alike, which
 * lets them serve as map keys; toString gives back the bare id.
 */
package com.vmware.vcops.platform.common;

import java.io.Serializable;

/**
 * The id of an LDU (a node of the cluster).
 */
public class LDUID implements Serializable {
   private static final long serialVersionUID = 1L;

   private final String id;

   public LDUID(String id) {
      this.id = id;
   }

   @Override
   public boolean equals(Object obj) {
      return obj == this || (obj instanceof LDUID && id.equals(((LDUID) obj).id));
   }

   @Override
   public int hashCode() {
      return id.hashCode();
   }

   @Override
   public String toString() {
      return id;
   }
}
