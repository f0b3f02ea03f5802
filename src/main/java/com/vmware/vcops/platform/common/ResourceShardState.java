package com.vmware.vcops.platform.common;

import java.io.Serializable;

/**
 * A shard that holds a resource, named by the instance id of its slice; the resource to shard
 * region keeps a list of them per resource, the owning shard first.
 */
public class ResourceShardState implements Serializable {
   private static final long serialVersionUID = 1L;

   private final String instanceId;

   public ResourceShardState(String instanceId) {
      this.instanceId = instanceId;
   }

   public String getInstanceId() {
      return instanceId;
   }

   @Override
   public boolean equals(Object obj) {
      return obj == this || (obj instanceof ResourceShardState && instanceId.equals(((ResourceShardState) obj).instanceId));
   }

   @Override
   public int hashCode() {
      return instanceId.hashCode();
   }

   @Override
   public String toString() {
      return "shard " + instanceId;
   }
}
