package com.vmware.vcops.platform.gemfire;

import com.vmware.vcops.platform.gemfire.regionkeys.RegionKeyForwardData;

import org.apache.geode.cache.EntryOperation;
import org.apache.geode.cache.PartitionResolver;

/**
 * Routes forward data entries by their resource id, so that they are kept with the resource's
 * cache; other keys route by themselves.
 */
public class ForwardDataPartitioner implements PartitionResolver<String, Object> {

   public Object getRoutingObject(EntryOperation<String, Object> op) {
      String key = op.getKey();
      if (RegionKeyForwardData.isInstanceOfThisType(key)) {
         return RegionKeyForwardData.getFromString(key).getResourceId();
      }
      return key;
   }

   public String getName() {
      return getClass().getName();
   }

   public void close() {
      // holds nothing to release
   }
}
