/*
 * Runs a periodic alert pass over the local primary resource caches on one named scheduler thread.
 * Each run waits until the analytics client reports that its initial cache load has completed. It
 * then checks each resource whose last evaluation is old enough: it locks the resource, processes
 * its alerts, unlocks it, and saves any observations the processing produced. A static map, shared
 * through static methods, also holds per-resource adapter timestamps that read as absent once
 * their one-minute expiry passes.
 */
package com.galvarex.analytics;

import com.galvarex.alive.common.Lock;
import com.galvarex.alive.common.LockManager;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AlertProcessingThread {

    private static final Logger logger = Logger.getLogger(AlertProcessingThread.class);
    private final ScheduledThreadPoolExecutor executor;
    /**
     * Static, so every task sees it. It is only ever set to true, so the cache-load check repeats
     * only until it first succeeds.
     */
    private static boolean ready=false;

    /**
     * Keyed by resource id. A put replaces any earlier entry, and nothing here removes entries;
     * expired ones simply read as null.
     */
    public static final Map<Integer, AdapterTime> adapterInstanceTimestamp = new HashMap<Integer, AdapterTime>();

    public static void addToAdapterInstanceTimestamp(int resID, AdapterTime adapterTime) {
        adapterInstanceTimestamp.put(resID, adapterTime);
    }
    
    /**
     * Returns null when nothing is stored or the expiry has been reached. For example, an entry
     * built at time t and read at t+60000 ms gives null, because expiry <= now.
     */
    public static Long getAdapterTime(int resId) {
        AdapterTime adTime = adapterInstanceTimestamp.get(resId);
        if (adTime == null) {
            return null;
        }
        if (adTime.getExpireTime() <= System.currentTimeMillis()) {
            return null;
        }
        return adTime.getDataTimestamp();
    }

    public AlertProcessingThread(final String name) {
        // One core thread, so passes never overlap, and the thread gets the given name.
        executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return new Thread(r, name);
            }
        });
    }

    public void start() {
        logger.log(CustomLogLevel.information, "Scheduling Alert processing task with ready = "+ready);
        AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();
        // The first pass runs after five minutes. Each later pass starts the configured number of
        // minutes after the previous one finishes.
        executor.scheduleWithFixedDelay(new AlertProcessingTask(), 5, analyticsConfiguration.getAlertProcessingThreadInterval(), TimeUnit.MINUTES);
    }

    public void stop() {
        if (executor != null) {
            // shutdownNow interrupts a pass in progress and drops any runs still pending.
            executor.shutdownNow();
        }
    }

    private static class AlertProcessingTask implements Runnable {

        @Override
        public void run() {
            if (!ready) {
                try {
                    AnalyticsClient client = AnalyticsMain.analytics.getInitParam().analyticsClient;
                    // Until the initial load completes, the run does nothing and tries again at
                    // the next scheduled time.
                    if (!(Boolean) client.isInitialAnalyticsCacheLoadCompleted().getValue()) {
                        return;
                    } else {
                        ready = true;
                    }
                } catch (Throwable e) {
                    logger.error("Unable to check initial analytics cache load state. The reason is " + e.getMessage(), e);
                    // Returning here, and catching Throwable around the pass below, keeps the
                    // schedule alive, because an exception escaping run would cancel all later
                    // runs of a fixed-delay task.
                    return;
                }
                
                logger.log(CustomLogLevel.information, "Alert processing task is ready");
            }
            logger.info("Running Alert processing task");
            int resCheckedCount =0;
            int totalResCount=0;
            long startProcessTime = System.currentTimeMillis();
            try {
                Collection<ResourceCache> resourceCaches = AnalyticsEngine.getLocalPrimaryResourceCaches();
                totalResCount = resourceCaches.size();
                // One timestamp serves the whole pass, so every resource is compared against the
                // same moment.
                long timestamp = AnalyticsTimer.getCurrentTimeInMillis();
                for (ResourceCache resCache : resourceCaches) {
                    try {
                        int resourceId = resCache.getResourceId();
                        //skip resources that were evaluated within the last three monitoring intervals
                        boolean evaluate = shouldEvaluate(timestamp, resCache);
                        if ( ! evaluate) {
                            continue;
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("Alert processing thread ran for resID : " + resourceId);
                        }
                        // A null result means the lock was not obtained within the timeout, and
                        // this resource is skipped for this pass.
                        Lock<Integer> lock = LockManager.lockResource(resourceId);
                        Observations obs = null;
                        if (lock != null) {
                            try {
                                // The cache is looked up again once the lock is held. If it is
                                // gone, nothing is processed or counted.
                                ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resourceId);
                                if (resourceCache != null) {
                                    obs = resourceCache.processAlertsForResource();
                                    resCheckedCount++;
                                }
                            } finally {
                                // Unlocks only while the lock is still held, and the finally block
                                // runs even if alert processing throws.
                                if (lock.isLocked()) {
                                    LockManager.unlockResource(lock);
                                }
                            }
                            //save observations outside of the lock
                            if (obs != null && obs.size() > 0) {
                                AnalyticsMain.analytics.getFsdbClient().saveObservations(resourceId, obs);
                            }
                        } else {
                            logger.error("Unable to obtain lock within timeout for resourceId - " + resourceId + " and hence unable to process alerts");
                        }
                    } catch (Exception e) {
                        // A failure on one resource is logged, and the loop moves on to the next
                        // resource.
                        logger.error("Error in alert processing thread for resId :" + resCache.getResourceId(), e);
                    }
                }
            } catch (Throwable e) {
                logger.error("Alert processing task exception. The reason is " + e.getMessage(), e);
            }
            logger.info("Finished Running Alert processing task - "+(System.currentTimeMillis()-startProcessTime)+" ms, resources checked - "
                    +resCheckedCount+" out of "+totalResCount);
        }

        /**
         * A last-evaluation time of 0 means the resource was never evaluated, so it is evaluated.
         * Otherwise the wait is three monitoring intervals, with anything below 5 counted as 5
         * minutes. An interval of 10 gives 30 minutes, and an interval of 2 gives 15 minutes. The
         * resource is skipped while the current time is at or before the last evaluation plus that
         * wait.
         */
        private boolean shouldEvaluate(long currTimestamp, ResourceCache resCache) {
            long lastEvaluationTimestamp = resCache.getLastEvaluationTimestamp();
            if (lastEvaluationTimestamp == 0) {
                return true;
            }
            long ts = lastEvaluationTimestamp + TimeUnit.MINUTES.toMillis(3*Math.max(resCache.getMonitoringInterval(), 5));
            if (currTimestamp <= ts) {
                if (logger.isDebugEnabled()) {
                    logger.debug("ResourceId: " + resCache.getResourceId() + " not processed for alerts. lastEvalTime: " + lastEvaluationTimestamp);
                }
                return false;
            }
            return true;
        }
        
    }

}
