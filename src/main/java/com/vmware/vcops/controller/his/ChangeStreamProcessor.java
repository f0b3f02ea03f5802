/*
 * Runs one background thread that compares the resource ids keyed in the historical properties
 * region against the ids the inventory cache still holds. The first pass runs ten minutes after
 * start, and each later pass runs ten minutes after the previous one ends. Each id found only in
 * the region has three things cleared in the historical service: its data, its place among its
 * parents' children and its own children. start must be called once to begin, and later calls do
 * nothing.
 */
package com.vmware.vcops.controller.his;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.his.HistoricalDataService;
import com.vmware.statsplatform.persistence.his.IHistoricalDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;

/**
 * Follows the removals of resources from the inventory into the historical inventory: every
 * {@link #PERIOD_MINUTES} minutes, the history and the relationships of the resources that the
 * inventory no longer holds are deleted.
 */
public final class ChangeStreamProcessor {

    private static final Logger logger = Logger.getLogger(ChangeStreamProcessor.class);

    private static final long PERIOD_MINUTES = 10;

    private static final ChangeStreamProcessor instance = new ChangeStreamProcessor();

    private ScheduledExecutorService scheduler;

    private ChangeStreamProcessor() {
    }

    public static ChangeStreamProcessor getInstance() {
        return instance;
    }

    public synchronized void start() {
        if (scheduler != null) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Fixed delay: each pass starts a full period after the previous one ends, so a slow pass
        // pushes the next one back.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // A runtime exception escaping run would stop all later runs of a scheduled task,
                // so it is logged here and the next pass still happens.
                try {
                    process();
                } catch (RuntimeException e) {
                    logger.error("Failed to process the removed resources", e);
                }
            }
        }, PERIOD_MINUTES, PERIOD_MINUTES, TimeUnit.MINUTES);
    }

    private void process() {
        // Copied into a new set so that removeAll changes only this copy; e.g. region ids {1, 2,
        // 3} and inventory ids {1, 3} leave {2}.
        Set<Integer> removed = new HashSet<Integer>(PersistenceService.<Integer, Object>getRegion(HistoricalDataService.PROPERTIES_REGION).keySet());
        removed.removeAll(SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class)
                .getAllResourceIds());
        IHistoricalDataService his = SpringService.getBean(SpringService.Beans.DataService.HISTORICAL, IHistoricalDataService.class);
        for (Integer resourceId : removed) {
            his.removeResourceData(resourceId, null);
            his.removeChildFromParents(resourceId);
            his.setChildren(resourceId, null);
        }
        if (!removed.isEmpty()) {
            logger.info("History of " + removed.size() + " removed resources deleted");
        }
    }
}
