/*
 * Records, for each LDU, which slices hold which resource caches, keyed by LDU and then by slice
 * instance name. Each success result starts with one LDU and one slice, and merge builds the full
 * picture by adding LDUs that are new and joining the slice maps of LDUs already present.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.LDUID;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Which resource caches each slice holds, per LDU.
 */
public class SliceResourceCacheResult extends PlatformResult {

    private static final long serialVersionUID = -7985041839263471128L;

    /**
     * Public and final, so it is never null, though callers can change its contents directly.
     */
    public final Map<LDUID, SliceResourceCacheInfo> lduResourceCacheInfo = new HashMap<LDUID, SliceResourceCacheInfo>();

    /**
     * An error result starts with an empty map and can still take in data by merging.
     */
    public SliceResourceCacheResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public SliceResourceCacheResult(LDUID lduid, SliceResourceCacheInfo sliceInfo) {
        // Seeds the map with a single LDU entry, and merge adds the rest.
        lduResourceCacheInfo.put(lduid, sliceInfo);
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof SliceResourceCacheResult) {
            for (Map.Entry<LDUID, SliceResourceCacheInfo> e : ((SliceResourceCacheResult) other).lduResourceCacheInfo.entrySet()) {
                SliceResourceCacheInfo info = lduResourceCacheInfo.get(e.getKey());
                // The first time an LDU appears, the other result's info object itself is stored,
                // not a copy.
                if (info == null) {
                    lduResourceCacheInfo.put(e.getKey(), e.getValue());
                } else {
                    // For an LDU both results share, the slice maps are joined in place, and for
                    // the same slice instance name the other's cache info replaces this one's.
                    info.sliceResourceCacheInfo.putAll(e.getValue().sliceResourceCacheInfo);
                }
            }
        }
        super.merge(other);
    }

    /**
     * The resource caches of the slices of one LDU, by slice instance name.
     */
    public static class SliceResourceCacheInfo implements Serializable {

        private static final long serialVersionUID = 2954377020736405521L;

        /**
         * Keyed by slice instance name; final, but filled further by
         * SliceResourceCacheResult.merge.
         */
        public final Map<String, ResourceCacheInfo> sliceResourceCacheInfo = new HashMap<String, ResourceCacheInfo>();

        /**
         * Each info starts with one slice, and merging results adds more slices.
         */
        public SliceResourceCacheInfo(String instanceName, ResourceCacheInfo info) {
            sliceResourceCacheInfo.put(instanceName, info);
        }

        /**
         * The resources whose caches a slice holds as primary copies and as other local copies.
         */
        public static class ResourceCacheInfo implements Serializable {

            private static final long serialVersionUID = -1195030779806271844L;

            public final String analyticsResourceName;

            /**
             * Resource ids of the caches this slice holds as primary copies.
             */
            public final Set<Integer> primaryResources;

            /**
             * Resource ids of the other caches this slice holds locally; the set is stored as
             * given.
             */
            public final Set<Integer> localResources;

            public ResourceCacheInfo(String analyticsResourceName, Set<Integer> primaryResources, Set<Integer> localResources) {
                this.analyticsResourceName = analyticsResourceName;
                this.primaryResources = primaryResources;
                this.localResources = localResources;
            }
        }
    }
}
