/*
 * Hands each adapter-kind update to one background thread that refreshes the resource power-state
 * cache for that kind, so update returns without waiting for the refresh. Queued refreshes run one
 * at a time in arrival order, and an exception from a refresh is logged rather than passed back.
 */
package com.galvarex.analytics;

import com.galvarex.analytics.dataobject.ResourcePowerState;
import com.vmware.statsplatform.persistence.AdapterKindDescribeListener;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class AdapterKindDescribeListenerImpl implements AdapterKindDescribeListener {

    private static final Logger logger = Logger.getLogger(AdapterKindDescribeListenerImpl.class);
    /**
     * A single worker thread means two refreshes never overlap.
     */
    ExecutorService executorPool = Executors.newSingleThreadExecutor();

    @Override
    public void update(final AdapterKind adapterKind) {

        executorPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResourcePowerState.getInstance().updatePowerStateCache(adapterKind);
                } catch (Exception ex) {
                    logger.error("Error in updating power state cache for adapter kind:" + adapterKind, ex);
                }
            }
        });
    }
}
