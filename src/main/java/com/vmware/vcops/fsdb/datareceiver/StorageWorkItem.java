/*
 * Runs one FSDB write job on a storage pool thread. Each job may first delay itself based on a
 * static count of UI requests in progress. It then writes its observations through the accessor
 * and updates the query cache for non-rollup data. Finally it adds its duration and element count
 * to a shared JMX statistic. The UI count changes only through increaseUIWaiting and
 * decreaseUIWaiting, so the code that tracks UI requests must call them in pairs; an unmatched
 * increase keeps delaying every later item. getStatisticInfo hands out the accumulated statistic
 * and resets it.
 */
package com.vmware.vcops.fsdb.datareceiver;

import com.galvarex.alive.FSDB.FSDBAccessor;
import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.alive.common.dataobject.ForwardDataList;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.alive.common.util.WorkItem;
import com.galvarex.analytics.statistics.StatisticCalculation;
import com.vmware.vcops.fsdb.FsdbMain;
import com.vmware.vcops.fsdb.cache.QueryCache;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class StorageWorkItem extends WorkItem {
    private static final Logger logger = Logger.getLogger(StorageWorkItem.class.getName());

    /**
     * Static and shared by all work items, so it adds up timings and element counts across every
     * item until getStatisticInfo resets it.
     */
    private static StatisticCalculation statisticCalculation = StatisticCalculation.withJmx("StorageThreadPool").elements("SavedMetricsCount").countName("StoreOperationsCount").build();

    private final FSDBAccessor fsdbAccessor;
    private final ForwardDataList forwardDataList;
    private final Observations observation;
    /**
     * Static, so one counter is shared by every work item and by the UI code that calls the
     * increase and decrease methods.
     */
    private static AtomicLong uiCount = new AtomicLong(0L);
    private final Object dataId;
    /**
     * If either bound is null, the UI throttle is switched off for this item.
     */
    private Integer lowerBound;
    private Integer upperBound;
    private final boolean isRollup;

    public StorageWorkItem(FSDBAccessor fsdbAccessor, Observations observation, Object dataId, Integer lowerBound, Integer upperBound, boolean isRollup){
        this.fsdbAccessor = fsdbAccessor;
        // Always null from this constructor, so run always takes the single-observation branch.
        this.forwardDataList = null;
        this.observation = observation;
        this.dataId = dataId;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.isRollup = isRollup;
    }

    /**
     * (non-Javadoc)
     * @see com.galvarex.alive.common.util.WorkItem#run()
     */
    @Override
    public void run() {
         long startTime = System.currentTimeMillis();
        // Slow down the storage thread while many UI requests are being processed
        if (lowerBound != null && upperBound != null && uiCount.get() >= lowerBound) {
            try {
                // The delay is 25 ms for each UI request above lowerBound, capped at 250 ms; for
                // example, a bound of 10 with 14 requests sleeps 100 ms, 20 or more sleep 250 ms,
                // and exactly 10 sleeps 0 ms but still checks the warning.
                long sleepTime = Math.min(250L, Math.max(0L, 25 * (uiCount.get() - lowerBound)));
                if (sleepTime > 0) {
                    logger.debug("Sleeping for " + sleepTime + " ms.; UI count is " + uiCount.get());
                    Thread.sleep(sleepTime);
                }
                if (uiCount.get() > upperBound) {
                    logger.log(CustomLogLevel.information, "More than " + upperBound + " UI Requests currently processing, slowing down Storage Thread");
                }
            } catch (InterruptedException e) {
                // After an interrupt the item still goes on to save its data.
                logger.error("Interrupted while waiting : " + e.getMessage(), e);
            }
        }

        int observationElementsCount = 0;
        if(forwardDataList != null) {
            for (ForwardData forwardData : forwardDataList) {
                saveObservation(forwardData.getObservations());
                if (forwardData.getObservations() != null)
                    observationElementsCount = observationElementsCount + forwardData.getObservations().size();
            }
        } else {
            // The sync watcher is told only when a dataId was given and sync is enabled; it is
            // told even if the save failed, because saveObservation logs errors instead of
            // throwing them.
            boolean notifySynchWatcher = dataId != null && FsdbMain.fsdb.getFsdbProperties().isFsdbSynchEnabled();
            saveObservation(observation);
            if (notifySynchWatcher) {
                FsdbMain.fsdb.getFsdbSynchWatcher().resSyncDataCompleted(dataId);
            }
            if (observation != null) {
                observationElementsCount = observationElementsCount + observation.size();
            }
        }
        long endTime = System.currentTimeMillis();
        // The elapsed time includes any throttle sleep, not just the FSDB write.
        statisticCalculation.updateStatistics(endTime-startTime, observationElementsCount);
    }

    protected void saveObservation(Observations obser) {
        // Null or empty observations cause no FSDB write and no cache update.
        if (obser == null || obser.size() <= 0) {
            return;
        }
        try {
            long startPorcessTime=0;
            if(logger.isDebugEnabled()) {
            	startPorcessTime= System.currentTimeMillis();
            }
            // Fail-fast exception if timestamp is invalid
            for(int i=0; i<obser.timestamps.length; i++) {
                // One bad timestamp throws before anything is written, so the whole batch is
                // skipped and the catch below logs it.
                CommonUtils.validateTimestamp(obser.timestamps[i]);
            }
            fsdbAccessor.saveMetricData(obser.attrIds, obser.timestamps, obser.values);
            if(logger.isDebugEnabled()) {
            	String info = " FSDB write succeeded in " + (System.currentTimeMillis()-startPorcessTime)+"ms.";
            	logger.debug(info);
            }
            // Rollup data never goes into the query cache; only raw data does.
            if(!isRollup){
                QueryCache queryCache = FsdbMain.fsdb.getQueryCache();
                if(queryCache != null) {
                    queryCache.updateCache(obser);
                }
            }
        } catch (Exception e) {
            // Only the message is logged and nothing is rethrown, so run still records statistics
            // for a failed save.
            logger.error("Save metric data failed: " + e.getMessage());
        }

    }


    public static long increaseUIWaiting() {
        // Returns the count after the change, and the change is visible at once to every work
        // item's throttle check.
        return uiCount.incrementAndGet();
    }

    public static long decreaseUIWaiting() {
        return uiCount.decrementAndGet();
    }

    public static long getUIWaiting() {
        return uiCount.get();
    }

    public Observations getObservations(){
        return observation;
    }

    public static StatisticCalculation.StatisticInfo getStatisticInfo(){
        // Resets the shared totals, so each call returns only what was recorded since the previous
        // call.
        return statisticCalculation.getAndResetStatisticInfo();
    }
}
