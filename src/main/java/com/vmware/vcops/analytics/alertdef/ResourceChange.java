/*
 * Change event carrying one resource id and whether it was added or removed. Processing hands both
 * to the partitioned cache's handleResourceEvent and returns the id set it gives back.
 */
package com.vmware.vcops.analytics.alertdef;

import java.util.Set;

public class ResourceChange implements ChangeEvent {

   private static final long serialVersionUID = -4183155197594506270L;

   private Integer resourceId;

   boolean add;

   public ResourceChange(Integer resourceId, boolean add) {
      this.resourceId = resourceId;
      this.add = add;
   }

   public Integer getResourceId() {
      return resourceId;
   }

   public void setResourceId(Integer resourceId) {
      this.resourceId = resourceId;
   }

   public boolean isAdd() {
      return add;
   }

   public void setAdd(boolean add) {
      this.add = add;
   }

   @Override
   public Set<Integer> process(AlertSymptomAssignmentPartitionedCache cache) {
      return cache.handleResourceEvent(resourceId, add);
   }

}
