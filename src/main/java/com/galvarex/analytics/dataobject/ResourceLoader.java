/*
 * Queues requests to load whole resources, updated resources, extra attributes or extra
 * properties, and loads them in batches on a background timer thread. Each public enqueue method
 * adds ids under the object's lock and, if nothing is scheduled, starts a one-shot task 30 s
 * later. The task drains every queue by swapping it for an empty one, loads the batch outside the
 * lock, and repeats until all queues are empty. It then clears task, so the next enqueue schedules
 * a new one. A per-resource count in reloadingResources rises when a request is queued and falls
 * when a queued request is dropped as redundant, so other code can ask whether loads are pending.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.dbaccess.AnalyticsDBUtil;
import com.galvarex.alive.dbaccess.loaderdata.LoaderPropertyData;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.geode.distributed.DistributedSystem;
import org.apache.log4j.Logger;

public class ResourceLoader {
    
    static private final Logger logger = Logger.getLogger(ResourceLoader.class);
    
    /**
     * Runs doRun under Geode's per-thread socket policy and releases the thread's sockets in
     * finally, even when doRun throws.
     */
    private class LoaderTask extends TimerTask {
        @Override
        public void run() {
            try {
                DistributedSystem.setThreadsSocketPolicy(false);
                doRun();
            } finally {
                DistributedSystem.releaseThreadsSockets();
            }
        }
    }
    /**
     * Maps a resource id to its number of outstanding load requests. It is a ConcurrentHashMap so
     * isResourceReloading can read without locking, while updates lock the map itself.
     */
    private Map<Integer, Integer> reloadingResources = new ConcurrentHashMap<Integer, Integer>();
    private final Timer timer = new Timer("ResourceLoader");
    /**
     * Non-null exactly while a LoaderTask is scheduled or running. It is read and written only
     * under this object's lock, which keeps at most one task alive.
     */
    private LoaderTask task = null;
    /**
     * Pending queues; each is replaced by a fresh empty collection when the task takes a batch.
     */
    private Set<Integer> resourcesToLoad = new HashSet<Integer>();
    private Set<Integer> resourcesToUpdate = new HashSet<Integer>();
    private Map<Integer, Set<Integer>> resourcesToLoadAttributes = new HashMap<Integer, Set<Integer>>();
    private Map<Integer, Set<LoaderPropertyData>> resourcesToLoadProperties = new HashMap<Integer, Set<LoaderPropertyData>>();

    /**
     * Null ids, and ids with no entry or a zero count, give false.
     */
    public boolean isResourceReloading(Integer resourceId) {
        boolean result = false;
        if (resourceId != null) {
            Integer count = reloadingResources.get(resourceId);
            result = (count != null) && count > 0;
        }
        return result;
    }

    /**
     * Returns the new count. The get and put are locked on the map so two callers cannot lose an
     * increment. The count never drops below 0, and a decrement for an unknown id stores 0.
     */
    public int setResourceReloading(Integer resourceId, boolean isLoading) {
        int result = 0;
        if (resourceId != null) {
            synchronized (reloadingResources) {
                Integer count = reloadingResources.get(resourceId);
                if (isLoading) {
                    result = count != null ? count.intValue() + 1 : 1;
                } else {
                    result = Math.max(0, count != null ? count.intValue() - 1 : 0);
                }
                reloadingResources.put(resourceId, result);
            }
        }
        return result;
    }

    /**
     * update chooses the queue. true adds to the update queue, which loads even when the resource
     * is already cached; false adds to the plain load queue, whose cached ids are skipped.
     */
    public void loadResourceCaches(Collection<Integer> resourceIds, boolean update) {
        if (resourceIds != null && !resourceIds.isEmpty()) {
            if (logger.isInfoEnabled()) {
                String msg = "loadResourceCaches for resources " + CommonUtils.getStringContentForCollection(resourceIds);
                logger.info(msg);
                if (logger.isDebugEnabled()) {
                    // The Throwable is logged only for its stack trace, which shows the caller.
                    logger.debug(msg, new Throwable());
                }
            }
            synchronized (this) {
                Set<Integer> scheduledResourceIds = update ? this.resourcesToUpdate : this.resourcesToLoad;
                boolean modified = false;
                for (Integer resId : resourceIds) {
                    // Only ids not already queued raise the reloading count, so a duplicate
                    // request adds nothing and needs no matching decrement.
                    if (scheduledResourceIds.add(resId)) {
                        setResourceReloading(resId, true);
                        modified = true;
                    }
                }
                if (modified && task == null) {
                    scheduleTimer();
                    logger.info("Timer scheduled to load resources.");
                }
            }
        }
    }

    /**
     * Merges attribute ids per resource. A resource new to the queue raises its count once; later
     * requests for it only add ids. For a new resource the caller's set is stored as it is and may
     * later have ids added to it.
     */
    public void loadResourceAttributeCaches(Map<Integer, Set<Integer>> resourceAttrIds) {
        if (resourceAttrIds != null && !resourceAttrIds.isEmpty()) {
            if (logger.isInfoEnabled()) {
                logger.info("loadResourceAttributeCaches for " + 
                        CommonUtils.getStringContentForMapKeyToCollection(resourceAttrIds, "RID:", "MetricIds:"));
            }
            synchronized (this) {
                boolean modified = false;
                for (Map.Entry<Integer, Set<Integer>> entry: resourceAttrIds.entrySet()) {
                    Integer resId = entry.getKey();
                    Set<Integer> existAttrIds = resourcesToLoadAttributes.get(resId);
                    if (existAttrIds != null) {
                        existAttrIds.addAll(entry.getValue());
                    } else {
                        resourcesToLoadAttributes.put(resId, entry.getValue());
                        setResourceReloading(resId, true);
                    }
                    modified = true;
                }
                if (modified && task == null) {
                    scheduleTimer();
                    logger.info("Timer scheduled to load resource new attributes.");
                }
            }
        }
    }

    /**
     * Works like loadResourceAttributeCaches for property data, with the same one count per queued
     * resource and the same storing of the caller's set.
     */
    public void loadResourcePropertyCaches(Map<Integer, Set<LoaderPropertyData>> resourceProperties) {
        if (resourceProperties != null && !resourceProperties.isEmpty()) {
            if (logger.isInfoEnabled()) {
                logger.info("loadResourcePropertyCaches for " + 
                        CommonUtils.getStringContentForMapKeyToCollection(resourceProperties, "RID:", "MetricKeys:"));
            }
            synchronized (this) {
                boolean modified = false;
                for (Map.Entry<Integer, Set<LoaderPropertyData>> entry: resourceProperties.entrySet()) {
                    Integer resId = entry.getKey();
                    Set<LoaderPropertyData> existPropIds = resourcesToLoadProperties.get(resId);
                    if (existPropIds != null) {
                        existPropIds.addAll(entry.getValue());
                    } else {
                        resourcesToLoadProperties.put(resId, entry.getValue());
                        setResourceReloading(resId, true);
                    }
                    modified = true;
                }
                if (modified && task == null) {
                    scheduleTimer();
                    logger.info("Timer scheduled to load resource new properties.");
                }
            }
        }
    }
    
    /**
     * Must be called with this object's lock held and no task pending. The Timer runs the task
     * once after 30000 ms; once stop has cancelled the timer, scheduling throws
     * IllegalStateException.
     */
    private void scheduleTimer() {
        assert(task == null);
        task = new LoaderTask();
        timer.schedule(task, 30000L);
    }
    
    private void doRun() {
        while (true) {
            Set<Integer> resourcesToLoadTmp;
            Set<Integer> resourcesToUpdateTmp;
            Map<Integer, Set<Integer>> resourcesToLoadAttributesTmp;
            Map<Integer, Set<LoaderPropertyData>> resourcesToLoadPropertiesTmp;
            // The empty check and the clearing of task happen under the same lock the enqueue
            // methods use. A request therefore either lands before the check and is taken by the
            // next pass, or sees task null and schedules a new one.
            synchronized (this) {
                if (resourcesToLoad.isEmpty() && resourcesToUpdate.isEmpty() &&
                        resourcesToLoadAttributes.isEmpty() && resourcesToLoadProperties.isEmpty()) {
                    logger.info("No resource id to load, reset the timer.");
                    task = null;
                    return; // No new resource to load, stop the task, then new task will be scheduled when new resources added later.
                }
                // Swapping rather than copying lets callers keep queuing while the batch loads
                // outside the lock.
                resourcesToLoadTmp = resourcesToLoad;
                resourcesToLoad = new HashSet<Integer>();
                resourcesToUpdateTmp = resourcesToUpdate;
                resourcesToUpdate = new HashSet<Integer>();
                resourcesToLoadAttributesTmp = resourcesToLoadAttributes;
                resourcesToLoadAttributes = new HashMap<Integer, Set<Integer>>();
                resourcesToLoadPropertiesTmp = resourcesToLoadProperties;
                resourcesToLoadProperties = new HashMap<Integer, Set<LoaderPropertyData>>();
            }
            loadResourceCaches(resourcesToLoadTmp, resourcesToUpdateTmp, resourcesToLoadAttributesTmp, resourcesToLoadPropertiesTmp);
        }
    }
    
    private void loadResourceCaches(Set<Integer> resourcesToLoad, Set<Integer> resourcesToUpdate, Map<Integer, Set<Integer>> resourcesToLoadAttributes, Map<Integer, Set<LoaderPropertyData>> resourcesToLoadProperties) {
        // Drops plain-load ids that already have a local cache and lowers their counts; update ids
        // are not filtered and are always loaded.
        int initialSize = resourcesToLoad.size();
        for (Iterator<Integer> it = resourcesToLoad.iterator(); it.hasNext();) {
            Integer resourceId = it.next();
            if (AnalyticsEngine.getLocalResourceCache(resourceId) != null) {
                it.remove();
                setResourceReloading(resourceId, false);
            }
        }
        if (logger.isInfoEnabled() && initialSize > 0 && resourcesToLoad.size() == 0) {
            logger.info("All " + initialSize + " resources were already loaded.");
        }
        // Merges updates into the load set. An id queued for both plain load and update gets one
        // load, so the count for the second request is lowered here. Example: load {1,2} with 1
        // cached and update {2,3} leave the load set {2,3}; 1's count is lowered at the cached
        // check and 2's here.
        for (Integer resourceId: resourcesToUpdate) {
            if (!resourcesToLoad.add(resourceId)) {
                setResourceReloading(resourceId, false);
            }
        }
        // Attribute and property entries for resources in the load set are dropped rather than
        // loaded separately, and each dropped entry lowers the count by one.
        for (Integer resourceId: resourcesToLoad) {
            if (resourcesToLoadAttributes.remove(resourceId) != null) {
                setResourceReloading(resourceId, false);
            }
            if (resourcesToLoadProperties.remove(resourceId) != null) {
                setResourceReloading(resourceId, false);
            }
        }
        
        try {
            if (resourcesToLoad.size() > 0) {
                if (logger.isInfoEnabled()) {
                    String msg = "Loading resource caches for " + resourcesToLoad.size() + " resources";
                    if(resourcesToLoad.size() <= 10) {
                        msg += ", ids=" + resourcesToLoad.toString();
                    }
                    msg += ".";
                    logger.info(msg);
                }
                
                // Resources reported as failed are only logged, with their ids separated by
                // spaces; they are not queued again here.
                Set<Integer> failedResources = AnalyticsDBUtil.loadResourceCachesT(resourcesToLoad, false, AnalyticsEngine.getDtObjectsCache());
                if(failedResources != null && failedResources.isEmpty() == false) {
                    logger.error("failed to preload the following resources.");
                    StringBuilder builder = new StringBuilder();
                    for(Integer oneResource : failedResources) {
                        builder.append(oneResource);
                        builder.append(" ");
                    }
                    logger.error(builder.toString());
                }
                if (logger.isInfoEnabled()) {
                    logger.info("Done loading resource caches for " + resourcesToLoad.size() + " resources");
                }
            }
            
            if (resourcesToLoadAttributes.size() > 0) {
                if (logger.isInfoEnabled()) {
                    String msg = "Loading attribute caches for " + resourcesToLoadAttributes.size() + " resources";
                    logger.info(msg);
                }
                
                AnalyticsDBUtil.loadResourceAttributeCachesT(resourcesToLoadAttributes);
                
                if (logger.isInfoEnabled()) {
                    logger.info("Done loading attribute caches for " + resourcesToLoadAttributes.size() + " resources");
                }
            }
            
            if (resourcesToLoadProperties.size() > 0) {
                if (logger.isInfoEnabled()) {
                    String msg = "Loading property caches for " + resourcesToLoadProperties.size() + " resources";
                    logger.info(msg);
                }
                
                AnalyticsDBUtil.loadResourcePropertyCachesT(resourcesToLoadProperties);
                
                if (logger.isInfoEnabled()) {
                    logger.info("Done loading property caches for " + resourcesToLoadProperties.size() + " resources");
                }
            }
        }
        catch(Exception e) {
            // The exception is logged and swallowed so doRun keeps looping, but the stages after
            // the failing one are skipped for this batch.
            logger.error("Exception in loadResourceCaches: " + e.getMessage(), e);
        }
    }
    
    /**
     * Cancels the Timer. A task already running finishes, and a later enqueue that needs a new
     * task fails when scheduling.
     */
    public void stop() {
        timer.cancel();
    }
}
