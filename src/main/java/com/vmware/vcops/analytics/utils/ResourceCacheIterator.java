package com.vmware.vcops.analytics.utils;

import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 *
 * An iterator that iterates over a {@link ResourceCache}.
 * 
 * User of this iterator have to call {@link #next()} till it returns {@code null} to indicate that no further caches are present.
 *  
 */
public class ResourceCacheIterator {

    /**
     * Only one iterator is set, chosen by the constructor. next() picks its mode by which one is
     * non-null.
     */
    private Iterator<Integer>        resIdIterator;
    private Iterator<ResourceCache>  resCacheIterator;
    
    /**
     * 
     * Iterates {@link ResourceCache} for a set of resource IDs, or over all local primary caches when none are given.
     * 
     * @param resourceIds  set of resource IDs whose cache need to be iterated over.
     */
    public ResourceCacheIterator(Collection<Integer> resourceIds) {
        
        // An empty, non-null collection still uses ID mode and yields nothing. Only null falls
        // back to all local primary caches.
        if (resourceIds != null) {
            resIdIterator = resourceIds.iterator();
        } else {
            Map<Integer, ResourceCache> resourceCaches = AnalyticsMain.analytics.getGemfireCommunicator().getLocalPrimaryResourceCaches();
            
            resCacheIterator = resourceCaches.values().iterator();
        }
    }
    
    /**
     * 
     * Returns the next {@link ResourceCache} from the internal resource cache {@link Iterator}.
     * 
     * <p>Users can use this method as part of a while loop that iterates over {@link ResourceCache} till <b>next</b>
     *    returns {@code null}.</p>
     * 
     * @return A {@link ResourceCache} from the internal resource cache {@link Iterator}.
     */
    public ResourceCache next() {
        
        // Resources the current user cannot access are skipped, never returned. A null return
        // means the source is exhausted.
        if (this.resIdIterator != null) {
           return nextByIdIterator();
        } else {
            return nextByCacheIterator();
        }
        
    }
    
    private ResourceCache nextByIdIterator() {
        assert this.resIdIterator != null;
        ResourceCache nextResourceCache = null;
        // Skips IDs without access or without a local cache, so null is returned only when the IDs
        // run out.
        while(nextResourceCache == null && this.resIdIterator.hasNext()) {
            Integer resourceId = this.resIdIterator.next();
            
            if (UserSessionUtils.checkIfCurrentUserHasAccessToResource(resourceId)) {
                nextResourceCache = AnalyticsEngine.getLocalResourceCache(resourceId);
            }
        }
        
        
        return nextResourceCache;
    }
    
    private ResourceCache nextByCacheIterator() {
        assert this.resCacheIterator != null;
        
        ResourceCache resourceCache =  null;
        // Access is checked per cache. Denied entries reset the candidate to null so the loop
        // continues.
        while(resourceCache == null && this.resCacheIterator.hasNext()) {
            resourceCache = this.resCacheIterator.next();
            
            int resourceId = resourceCache.getResourceId();
            if (!UserSessionUtils.checkIfCurrentUserHasAccessToResource(resourceId)) {
                resourceCache = null;
            } 
        }
        
        
        return resourceCache;
    }
    
    

}
