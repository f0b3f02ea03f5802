/*
 * Collects the metric ids of all resources of one adapter kind and resource kind by scanning every
 * resource id in a fresh ResourceCache.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.resource.ResourceKey;

import java.util.HashSet;
import java.util.Set;

/**
 * Queries over the resource rows of the node.
 */
public class ResourceSqlDao {

    /**
     * The metric ids used by the resources of the adapter kind and resource kind.
     */
    public Set<Integer> getMetricIds(String adapterKind, String resourceKind) {
        ResourceCache cache = new ResourceCache();
        Set<Integer> result = new HashSet<Integer>();
        for (Integer intId : cache.getAllResourceIds()) {
            // A resource with no cached data, no key or no metric set adds nothing. adapterKind
            // and resourceKind must be non-null, as equals is called on them.
            CachedResourceData data = cache.getCachedResData(intId, false);
            ResourceKey key = data == null ? null : data.getResourceKey();
            if (key != null && adapterKind.equals(key.getAdapterKind()) && resourceKind.equals(key.getResourceKind())) {
                Set<Integer> metrics = cache.getMetrics(intId);
                if (metrics != null) {
                    result.addAll(metrics);
                }
            }
        }
        return result;
    }
}
