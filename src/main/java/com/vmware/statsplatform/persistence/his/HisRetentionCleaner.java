/*
 * Runs a daily background pass that trims property history older than the retention setting. start
 * makes a single-thread scheduler that runs clean at once and then again a day after each run
 * ends. clean computes a cutoff from the retention months in force at that moment and asks the
 * historical data service to trim each resource key of the properties region. start and
 * stopAndWait synchronize on the instance and share the scheduler field, which is null while
 * stopped, so a start after a stop builds a new scheduler.
 */
package com.vmware.statsplatform.persistence.his;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.vcops.platform.api.globalsettings.GlobalSettingsHelper;

/**
 * Deletes, once a day, the property periods that ended before the retention of the time series
 * data (the global setting, in months, read at each run).
 */
public class HisRetentionCleaner implements IHisRetentionCleaner {

    private static final Logger logger = Logger.getLogger(HisRetentionCleaner.class);

    private final IHistoricalDataService historicalDataService;
    private ScheduledExecutorService scheduler;

    public HisRetentionCleaner(IHistoricalDataService historicalDataService) {
        this.historicalDataService = historicalDataService;
    }

    @Override
    public synchronized void start() {
        // A second start is a no-op while a scheduler exists.
        if (scheduler != null) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    clean();
                } catch (RuntimeException e) {
                    logger.error("HIS retention cleaner run failed", e);
                }
            }
        }, 0, 1, TimeUnit.DAYS);
    }

    private void clean() {
        Calendar calendar = Calendar.getInstance();
        // With a retention of 6, the cutoff is six months before now at the same time of day.
        calendar.add(Calendar.MONTH, -GlobalSettingsHelper.getTimeSeriesDataRetentionMonths());
        Date before = calendar.getTime();
        Region<Integer, ?> region = PersistenceService.getRegion(HistoricalDataService.PROPERTIES_REGION);
        int removed = 0;
        // Iterates the region's keys as this member sees them; removeResourceData returns 0 for
        // resources this member may not delete, so they add nothing to the count.
        for (Integer resourceId : region.keySet()) {
            removed += historicalDataService.removeResourceData(resourceId, before);
        }
        logger.info("HIS retention cleaner removed " + removed + " property periods that ended before " + before);
    }

    @Override
    public synchronized void stopAndWait(long timeout) {
        if (scheduler == null) {
            return;
        }
        // shutdownNow interrupts a running clean and drops the pending next run.
        scheduler.shutdownNow();
        try {
            // A timeout of 0 or less waits with no practical limit, as the interface describes.
            scheduler.awaitTermination(timeout > 0 ? timeout : Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the scheduler is still cleared, so a later start
            // can run.
            Thread.currentThread().interrupt();
        }
        scheduler = null;
    }
}
