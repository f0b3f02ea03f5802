package com.vmware.statsplatform.persistence.his;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import com.galvarex.alive.common.adapter3.PropertyChanges;
import com.vmware.statsplatform.persistence.SpringService;

/**
 * Stores the property changes that the collectors send into the historical inventory of this
 * shard, one resource's changes after another, off the caller's thread.
 */
public class HisStorageThreadPool {

    private static final Logger logger = Logger.getLogger(HisStorageThreadPool.class);

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Queues the changes of the resource (sent by the adapter instance aiResourceId); with
     * confirmStoredProperties the call returns once they are stored.
     */
    public void addData(final int resourceId, final int aiResourceId, final PropertyChanges changes,
            boolean confirmStoredProperties) {
        Future<?> stored = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    SpringService.getBean(SpringService.Beans.DataService.HISTORICAL, IHistoricalDataService.class)
                            .storeProperties(resourceId, changes);
                } catch (RuntimeException e) {
                    logger.error("Failed to store the property changes of resource " + resourceId + " from adapter "
                            + aiResourceId, e);
                }
            }
        });
        if (confirmStoredProperties) {
            try {
                stored.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                logger.error("Failed to store the property changes of resource " + resourceId, e);
            }
        }
    }
}
