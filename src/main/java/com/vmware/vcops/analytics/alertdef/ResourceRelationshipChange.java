/*
 * Carries a parent id, a copy of its child ids and an add flag. process forwards all three to the
 * partitioned cache's handleRelationshipEvent and returns its result.
 */
package com.vmware.vcops.analytics.alertdef;

import java.util.HashSet;
import java.util.Set;

/**
 * Relationship change event (add/del relationship)
 * 
 */
public class ResourceRelationshipChange implements ChangeEvent {

   private static final long serialVersionUID = 6716997041644517451L;

   private final Integer parentId;

   private final HashSet<Integer> childIds;

   private final boolean add;

   public ResourceRelationshipChange(Integer parentId, Set<Integer> childIds,
         boolean add) {
      this.parentId = parentId;
      // Copying detaches the event from the caller's set and gives the field a concrete
      // serializable type. A null childIds throws NullPointerException here.
      this.childIds = new HashSet<Integer>(childIds);
      this.add = add;
   }

   public Integer getParentId() {
      return parentId;
   }

   public HashSet<Integer> getChildIds() {
      return childIds;
   }

   public boolean isAdd() {
      return add;
   }

   @Override
   public Set<Integer> process(AlertSymptomAssignmentPartitionedCache cache) {
      return cache.handleRelationshipEvent(parentId, childIds, add);
   }
}
