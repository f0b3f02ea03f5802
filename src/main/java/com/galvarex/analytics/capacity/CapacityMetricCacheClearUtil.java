/*
 * Keeps a cluster-wide set of resource ids whose capacity metric cache entries are waiting to be
 * flushed. The set is stored as one value under key 1 in a Geode region and guarded by the
 * distributed lock "CAPACITY_CACHE_TO_BE_DELETED". Producers merge ids into the set with
 * markResourcesToBeDeletedInCapacityMetricCache. A consumer reads a copy with
 * getResourcesToBeDeletedInCapacityMetricCache, then passes those ids to
 * removeResourcesFromCapacityMetricCache. That method evicts them from the metric cache through
 * CapacityMetricCacheUtil and subtracts them from the pending set. Every method logs exceptions
 * and swallows them.
 */
package com.galvarex.analytics.capacity;

import com.galvarex.analytics.AnalyticsMain;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

public class CapacityMetricCacheClearUtil {
    
    private static final Logger logger = Logger.getLogger(CapacityMetricCacheClearUtil.class);
    /**
     * The whole pending set lives under this one key, so each change is a read-modify-write of a
     * single value.
     */
    private static final Integer capacityMetricCacheClearKey = 1; 
 
    /**
     * The caller's set is changed in place: the ids already pending are added into resourceIds,
     * and that same set is stored as the new value, so it must be mutable. Example: if {5,7} is
     * pending and the call passes {7,9}, the set becomes {5,7,9} and is stored. An empty set
     * returns without locking. A null set fails at isEmpty, and the error is logged.
     */
    public static void markResourcesToBeDeletedInCapacityMetricCache(Set<Integer> resourceIds) {
        Lock capLock = null;
        try {
            if (!resourceIds.isEmpty()) {
                if (logger.isInfoEnabled()) {
                    logger.info("Marking resources to be deleted from capacity metric cache is " + resourceIds);
                }
                Region<Integer, Set<Integer>> resourcesToBeCleared = AnalyticsMain.analytics.getGemfireCommunicator()
                    .getResourceIdToBeDeletedForCapacityCacheRegion();
                String capacityCacheClearDistributedLockName = "CAPACITY_CACHE_TO_BE_DELETED";
                capLock = resourcesToBeCleared.getDistributedLock(capacityCacheClearDistributedLockName);    
                capLock.lock(); 
                // The read and the following put are done under the lock so that two concurrent
                // markers do not overwrite each other's ids.
                Set<Integer> currResourcesToBeCleared = resourcesToBeCleared.get(capacityMetricCacheClearKey);
                if (currResourcesToBeCleared != null) {
                    resourceIds.addAll(currResourcesToBeCleared);
                }
                resourcesToBeCleared.put(capacityMetricCacheClearKey, resourceIds);
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.getFullStackTrace(e));
        } finally {
            if (capLock != null) {
                capLock.unlock();
            }
        }
    }
    
    /**
     * Copies the pending ids into a new HashSet. The result is empty, never null, when nothing is
     * pending or when the lookup fails.
     */
    public static Set<Integer> getResourcesToBeDeletedInCapacityMetricCache() {
        Set<Integer> result = new HashSet<Integer>();
        Lock capLock = null;
        try {
            Region<Integer, Set<Integer>> resourcesToBeCleared = AnalyticsMain.analytics.getGemfireCommunicator()
                .getResourceIdToBeDeletedForCapacityCacheRegion();
            String capacityCacheClearDistributedLockName = "CAPACITY_CACHE_TO_BE_DELETED";
            capLock = resourcesToBeCleared.getDistributedLock(capacityCacheClearDistributedLockName);    
            capLock.lock(); 
            Set<Integer> resources = resourcesToBeCleared.get(capacityMetricCacheClearKey);
            if (resources != null) {
                result.addAll(resources);
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.getFullStackTrace(e));
        } finally {
            if (capLock != null) {
                capLock.unlock();
            }
            // Logging happens after the unlock, so it does not lengthen the time the lock is held.
            if (logger.isInfoEnabled() && !result.isEmpty()) {
                logger.info("Resources to be flushed from Capacity metric cache : " + result);
            }
        }
        return result;
    }
    
    /**
     * The cache eviction runs first and outside the lock. Only the update of the pending set is
     * locked. Example: with {5,7,9} pending, removing {7,9} stores {5}. A null or empty argument
     * does nothing. If no pending set exists, the ids are still evicted from the cache and only a
     * message is logged.
     */
    public static void removeResourcesFromCapacityMetricCache(Set<Integer> resourceIds) {
        Lock capLock = null;
        try {
            if (resourceIds != null && !resourceIds.isEmpty()) {
                // Remove the resources from the capacity metric cache
                for (Integer resId : resourceIds) {
                    CapacityMetricCacheUtil.removeResourceFromCapacityCache(resId);
                }
                // Then drop them from the set of resources pending deletion
                Region<Integer, Set<Integer>> resourcesToBeCleared = AnalyticsMain.analytics.getGemfireCommunicator()
                    .getResourceIdToBeDeletedForCapacityCacheRegion();
                String capacityCacheClearDistributedLockName = "CAPACITY_CACHE_TO_BE_DELETED";
                capLock = resourcesToBeCleared.getDistributedLock(capacityCacheClearDistributedLockName);    
                capLock.lock(); 
                Set<Integer> resources = resourcesToBeCleared.get(capacityMetricCacheClearKey);
                if (resources != null) {
                    resources.removeAll(resourceIds);
                    // The reduced set is written back with put so that the region holds the new
                    // contents.
                    resourcesToBeCleared.put(capacityMetricCacheClearKey, resources);
                    if (logger.isInfoEnabled()) {
                        logger.info(String.format("[ %s ] resources to be removed from capacity metric cache.", resources));
                    }
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info("Resources to be cleared map is null in capacity metric cache. This should never happen.");
                    }                    
                }
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.getFullStackTrace(e));
        } finally {
            if (capLock != null) {
                capLock.unlock();
            }
        }
    }
}
