/*
 * Queues FSDB write jobs on a thread pool and applies back-pressure to the threads that supply
 * observations. addData runs inside a lock: while the pool's work item count is above the upper
 * limit it blocks the caller, polling every 250 ms until the count falls to the lower limit, and
 * then queues a StorageWorkItem that carries the UI throttle bounds and the rollup flag. The
 * waiting flag is raised during that block so other threads can see it. shutdown records a
 * timestamp that makes addData drop new data. stop uses that timestamp to work out how much of its
 * grace period is left before it purges the queue. getObservations scans work items that have not
 * started yet for one resource's data and can take them out.
 */
package com.vmware.vcops.fsdb.datareceiver;

import com.galvarex.alive.FSDB.FSDBAccessor;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.ThreadPool;
import com.galvarex.alive.common.util.WorkItem;
import com.vmware.vcops.fsdb.FsdbProperties;
import com.vmware.vcops.fsdb.availability.FsdbDegradationChecker;
import com.vmware.vcops.rollup.RollupProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class StorageThreadPool extends ThreadPool {
    private static final Logger logger = Logger.getLogger(StorageThreadPool.class.getName());

    private final String threadPoolName;
    /**
     * True only while a producer is blocked in addData's wait loop; volatile so isWaiting callers
     * on other threads see changes without taking the lock.
     */
    private volatile boolean waiting = false;
    private final FSDBAccessor fsdbAccessor;
    /**
     * Both limits are the thread count times a multiplier; for example, 4 threads with multipliers
     * 10 and 20 give 40 and 80, so producers block above 80 items and resume at 40 or fewer.
     */
    private final int minWorkItemsCount;
    private final int maxWorkItemsCount;
    /**
     * Zero means running; it is set by shutdown and read without locking by addData and stop.
     */
    private volatile long shutdownTime;
    // Number of UI requests in progress from which storage work items start waiting
    private Integer lowerBound;
    // Number of UI requests in progress above which a warning message is logged
    private Integer upperBound;

    /**
     * False from the FsdbProperties constructor and true from the RollupProperties one; every work
     * item gets it and skips the query cache update when true.
     */
    private final boolean isRollup;

    private final FsdbDegradationChecker fsdbDegradationChecker = new FsdbDegradationChecker();

    public StorageThreadPool(FsdbProperties props, FSDBAccessor fsdbAccessor, String threadPoolName) {
        // Delegates with keepAliveTime 0, so all core threads are started at once and never time
        // out.
        this(props, fsdbAccessor, threadPoolName, 0L);
    }

    public StorageThreadPool(FsdbProperties props, FSDBAccessor fsdbAccessor, String threadPoolName, long keepAliveTime) {
        // The queue is an unbounded LinkedBlockingQueue, so it never rejects work; queue size is
        // held in check only by the wait loop in addData.
        super(props.getFsdbProcessThreadCount(), threadPoolName,
                new LinkedBlockingQueue<Runnable>(), 5, keepAliveTime);
        isRollup = false;
        this.threadPoolName = threadPoolName;
        this.fsdbAccessor = fsdbAccessor;

        this.minWorkItemsCount = props.getFsdbProcessThreadCount() * props.getMinFsdbProcessingThreadsMultiplier();
        this.maxWorkItemsCount = props.getFsdbProcessThreadCount() * props.getMaxFsdbProcessingThreadsMultiplier();
        this.shutdownTime = 0;

        this.lowerBound = props.getUIThrottleCount();
        this.upperBound = props.getUIThrottleWarningCount();

        // With 0 the threads are started now and kept; with a positive value even core threads
        // exit after idling that long.
        if (keepAliveTime == 0) {
            prestartAllCoreThreads();
        } else {
            allowCoreThreadTimeOut(true);
        }
    }

    public StorageThreadPool(RollupProperties props, FSDBAccessor fsdbAccessor, String threadPoolName, long keepAliveTime) {
        super(props.getFsdbProcessThreadCount(), threadPoolName,
                new LinkedBlockingQueue<Runnable>(), 5, keepAliveTime);
        isRollup = true;
        this.threadPoolName = threadPoolName;
        this.fsdbAccessor = fsdbAccessor;

        this.minWorkItemsCount = props.getFsdbProcessThreadCount() * props.getMinFsdbProcessingThreadsMultiplier();
        this.maxWorkItemsCount = props.getFsdbProcessThreadCount() * props.getMaxFsdbProcessingThreadsMultiplier();
        this.shutdownTime = 0;

        this.lowerBound = props.getUIThrottleCount();
        this.upperBound = props.getUIThrottleWarningCount();

        if (keepAliveTime == 0) {
            prestartAllCoreThreads();
        } else {
            allowCoreThreadTimeOut(true);
        }
    }

    public void addData(Observations observation) {
        addData(observation, null);
    }

    public void addData(Observations observation, Object dataId) {
        // Checked before the lock, so after shutdown observations are discarded with only a debug
        // log and are never written.
        if (shutdownTime != 0) {
            logger.debug("Storage thread pool is shutting down, skip observations.");
            return;
        }

        // Holding the monitor while waiting means every other producer also blocks on entry, so
        // all producers stall together until the queue drains.
        synchronized (this) {
            Integer currentCount = numberWorkItems();
            if (currentCount > maxWorkItemsCount) {
                long startForwardTime = System.currentTimeMillis();
                if (logger.isInfoEnabled()) {
                    String info = threadPoolName + " is behind threshold checking by " + currentCount;
                    logger.info(info);
                }
                waiting = true;
                int cycleNumber = 0;
                int initialCurrentCount = currentCount;
                // Waiting until the count reaches the lower limit, not just until it drops below
                // the upper one, stops producers from toggling between blocked and running on each
                // item.
                while (currentCount > minWorkItemsCount) {
                    cycleNumber++;
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        // The interrupt is logged, the interrupt flag is restored and the wait ends.
                        logger.info("Sleep Interupted", e);
                        Thread.currentThread().interrupt();
                        break;
                    }
                    currentCount = numberWorkItems();
                    // About every 250 s (1000 cycles of 250 ms) the count is compared with the
                    // last checkpoint; for example, 90 at the start and still 95 later logs the
                    // warning, and the checkpoint moves to 95.
                    if (cycleNumber == 1000) {
                        if (initialCurrentCount <= currentCount) {
                            logger.warn(threadPoolName + " queue is full. Threads might be locked");
                        }
                        cycleNumber = 0;
                        initialCurrentCount = currentCount;
                    }
                }
                if (logger.isInfoEnabled()) {
                    String info = "Resumed " + threadPoolName + " thread pool in " + (System.currentTimeMillis() - startForwardTime) + " ms. Current count=" + currentCount;
                    logger.info(info);
                }
                waiting = false;
            }
            // Queued while the lock is still held, so a blocked producer's item is added only
            // after the backlog has drained.
            addWork(new StorageWorkItem(fsdbAccessor,
                    observation,
                    dataId,
                    lowerBound,
                    upperBound,
                    isRollup));
        }
    }

    public boolean isWaiting() {
        return waiting;
    }


    /**
     * Reports the same flag as isWaiting.
     */
    public boolean isStorageThreadPoolDegradated() {
        return waiting;
    }

    @Override
    public void shutdown() {
        logger.info("Shutdown storage thread pool.");

        // Set before super.shutdown so addData starts dropping data before the pool stops
        // accepting work.
        shutdownTime = System.currentTimeMillis();

        super.shutdown();
    }

    public void stop(long waitForWorkItems, long waitForTermination) {
        boolean result = false;

        // If shutdown was not called earlier, it is called here and shutdownTime becomes now, so
        // the full waitForWorkItems period applies.
        if (shutdownTime == 0) {
            shutdown();
        }

        assert shutdownTime > 0L;

        logger.info(String.format("Waiting for %d '%s' worker threads to be terminated...",
                threadGroup.activeCount(), threadGroup.getName()));

        try {
            long elapsedTime = System.currentTimeMillis() - shutdownTime;
            // The grace period counts from the moment of shutdown; for example, waitForWorkItems
            // 10000 with shutdown 4000 ms ago waits 6000 ms, and after more than 10000 ms the wait
            // is skipped and the purge happens at once.
            long timeout = Math.max(0, waitForWorkItems - elapsedTime);
            if (timeout > 0) {
                result = awaitTermination(timeout, TimeUnit.MILLISECONDS);
            }
            if (!result) {
                logger.info("Purge all storage work items.");
                // Queued items that have not started are dropped and their observations are never
                // saved; the second wait only covers items already running.
                getQueue().clear();
                result = awaitTermination(waitForTermination, TimeUnit.MILLISECONDS);
            }
            if (result) {
                logger.info("All '" + threadGroup.getName() + "' worker threads terminated successfully.");
            } else {
                logger.warn("Storage thread pool was not stopped successfully. This might cause FSDB file corruption.");
            }
        } catch (InterruptedException e) {
            logger.error(String.format("Exception in ThreadPool while stopping: %s", e.toString()));
        }
    }

    /**
     * Get observations of a resource from the queued work items of StorageThreadPool
     *
     * @param resourceId - id of the resource whose observations are collected
     * @param removeWorkItems - if true work items will be removed from pool
     * @return collected observations, or null if none were found
     */
    public Observations getObservations(Integer resourceId, boolean removeWorkItems) {
        Observations observations = null;
        List<Runnable> removalWorkItems = new ArrayList<Runnable>(); //To avoid "ConcurrentModificationException" we collect items for removal and then remove them
        // Only items still queued are seen; items already taken by worker threads are running and
        // cannot be collected.
        for (Runnable run : getQueue()) {
            try {
                assert run instanceof WorkerItem;
                WorkerItem wi = (WorkerItem) run;
                WorkItem target = wi.target;
                assert target instanceof StorageWorkItem;
                StorageWorkItem swi = (StorageWorkItem) target;
                Observations obs = swi.getObservations();
                if (obs.size() > 0) {
                    // A whole work item is matched by the resource of its first attribute id only;
                    // the other attributes in it are not checked.
                    int resId = CommonUtils.getResourceId(obs.attrIds[0]);
                    if (resId == resourceId) {
                        if (observations == null) {
                            observations = obs;
                        } else {
                            // Matches are appended in queue order, so the result keeps the order
                            // in which they were queued.
                            observations = observations.appendObservations(obs);
                        }
                        if (removeWorkItems) {
                            removalWorkItems.add(run);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure on one item is logged and the scan moves on to the next item.
                logger.error("Error during retrieving observations (resourceId=" + resourceId + ") from StorageThreadPool. Message: " + e.getMessage());
            }
        }
        for (Runnable r : removalWorkItems) {
            remove(r);
        }


        if (logger.isDebugEnabled())
            logger.debug((observations != null ? observations.size() : "No any") + "  observations got from StorageThreadPool");
        return observations;
    }

    public int getQueueSize() {
        // Counts queued items only; items already running on a thread are not included.
        return getQueue().size();
    }

}
