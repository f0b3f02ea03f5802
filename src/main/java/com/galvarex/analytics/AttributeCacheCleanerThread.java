/*
 * Runs as a background thread that periodically drops expired attribute caches from the resource
 * caches this node holds as primary, using an expiry age in hours read from the analytics
 * configuration. run waits 32 hours, then calls doRun again and again with a pause between passes
 * until a stop is requested; a non-positive expiry disables it entirely. Each doRun pass takes a
 * snapshot of the resource ids, locks each resource in turn, prunes its attribute caches, writes
 * back only the caches that changed and logs the totals.
 */
package com.galvarex.analytics;

import com.galvarex.alive.common.Lock;
import com.galvarex.alive.common.LockManager;
import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.AttributeCacheMap;
import com.galvarex.analytics.dataobject.ResourceCache;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Clean attribute caches whose last samples were expired.
 */
public class AttributeCacheCleanerThread extends BaseThread {
    private final static Logger logger = Logger.getLogger(AttributeCacheCleanerThread.class);

    /**
     * One hour in milliseconds, 3,600,000; every hour value here is multiplied by it before
     * waiting or pruning.
     */
    private static final long HOUR_IN_MILLISECS = 60 * 60 * 1000;
    private final long expTime;

    public AttributeCacheCleanerThread(String name) {
        super(name);
        // Read once here, so a configuration change only affects a thread constructed afterwards.
        this.expTime = AnalyticsMain.analytics.getAnalyticsConfiguration().getAttributeCacheExpireTimeInHours();
    }

    @Override
    public void run() {
        if (expTime > 0) {
            long initialWaitTime = 32L;
            // The pause between passes is the expiry clamped to 1..8 hours: an expiry of 24 gives
            // 8, an expiry of 3 gives 3.
            long checkInterval = Math.max(1L, Math.min(8L, expTime));
            logger.log(CustomLogLevel.information,
                    "Attribute cache cleaner is started, expiration time " + expTime +
                    " hour(s), wait for " + initialWaitTime + " hours then check every " +
                    checkInterval + " hour(s).");
            // wait for initial wait time before first check
            if (!waitForStopEvent(initialWaitTime * HOUR_IN_MILLISECS)) {
                do {
                    // Throwable is caught so a failing pass is logged and the next pass still runs
                    // after the pause.
                    try {
                        doRun();
                    } catch (Throwable e) {
                        logger.error(getName() + " exception. The reason is " + e.getMessage(), e);
                    }
                } while (!waitForStopEvent(checkInterval * HOUR_IN_MILLISECS));
            }
            logger.log(CustomLogLevel.information, "Attribute cache cleaner exited.");
        } else {
            logger.log(CustomLogLevel.information, "Attribute cache cleaner is disabled.");
        }
    }

    private void doRun() {
        long t1 = AnalyticsTimer.getCurrentTimeInMillis();

        // The ids are copied into a new set so the loop walks a fixed snapshot rather than the
        // live key set.
        Set<Integer> resourceIds = new HashSet<Integer>(AnalyticsEngine.getLocalPrimaryResourceCachesWithIds().keySet());
        int processedResourcesCount = 0;
        int processedAttributesCount = 0;
        int affectedResourcesCount = 0;
        int removedAttributesCount = 0;
        int canceledActiveAlarms = 0;
        for (Integer resourceId : resourceIds) {
            // The 30 ms wait between resources paces the pass and lets a stop request end it
            // part-way; resources not yet reached wait for the next pass.
            if (waitForStopEvent(30)) {
                // breaking if we are asked to stop
                break;
            }
            Lock<Integer> lock = LockManager.lockResource(resourceId);
            if (null != lock) {
                try {
                    // The cache is fetched again once the lock is held; if it is gone by then, the
                    // resource is not counted.
                    ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resourceId);
                    if (null != resourceCache) {
                        processedResourcesCount++;
                        processedAttributesCount += resourceCache.getAttributeCount();
                        // The age limit is passed in milliseconds, e.g. an expiry of 24 hours
                        // becomes 86,400,000.
                        AttributeCacheMap.RemovedAttributeCachesResult result = resourceCache.removeExpiredAttributeCaches(expTime * HOUR_IN_MILLISECS);
                        if (null != result && result.removedAttributeCachesCount > 0) {
                            affectedResourcesCount++;
                            removedAttributesCount += result.removedAttributeCachesCount;
                            canceledActiveAlarms += result.canceledActiveAlarmsCount;
                            AnalyticsEngine.updateExistingResourceCache(resourceCache);
                        }
                    }
                } finally {
                    // Unlocking in finally releases the resource even if pruning or the update
                    // throws.
                    LockManager.unlockResource(lock);
                }
            } else {
                logger.error("Unable to lock resource with id " + resourceId +
                        " to check expired attribute caches.");
            }
        }

        long t2 = AnalyticsTimer.getCurrentTimeInMillis();

        logger.log(CustomLogLevel.information,
                "Clear attribute caches done for " + affectedResourcesCount + "/" + processedResourcesCount
                + " resources and " + removedAttributesCount + "/" + processedAttributesCount
                + " attributes, "
                + " canceled " + canceledActiveAlarms + " active alarms, took " + (t2 - t1) + " ms.");
    }

}
