package com.vmware.vcops.platform.gemfire.regionkeys;

/**
 * The key of a forward data entry: the adapter instance (air) id and the resource id, written
 * as text "FD:airId:resourceId" so that the entries can be routed by their resource.
 */
public class RegionKeyForwardData {
   private static final String PREFIX = "FD:";

   private final int airId;
   private final int resourceId;

   public RegionKeyForwardData(int airId, int resourceId) {
      this.airId = airId;
      this.resourceId = resourceId;
   }

   public static boolean isInstanceOfThisType(String key) {
      return key != null && key.startsWith(PREFIX) && key.indexOf(':', PREFIX.length()) > 0;
   }

   public static RegionKeyForwardData getFromString(String key) {
      int separator = key.indexOf(':', PREFIX.length());
      return new RegionKeyForwardData(Integer.parseInt(key.substring(PREFIX.length(), separator)),
            Integer.parseInt(key.substring(separator + 1)));
   }

   public Integer getResourceId() {
      return resourceId;
   }

   @Override
   public String toString() {
      return PREFIX + airId + ":" + resourceId;
   }
}
