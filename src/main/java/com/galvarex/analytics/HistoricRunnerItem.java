/*
 * A threshold-checking work item for historical replay. It keeps the shared running count in step
 * with its scheduled state and checks using the newest observation timestamp. The inherited
 * threshold and health check runs only for VM caches or when the data is more than a monitoring
 * interval past the resource's last data. Afterwards it asks the analytics client to check
 * thresholds on the parent resources of the cache's children.
 */
package com.galvarex.analytics;

import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.vm.VMResourceCache;
import com.vmware.vcops.analytics.api.AnalyticsInternalClient;
import com.vmware.vcops.platform.api.PlatformResult;

import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class HistoricRunnerItem extends ThresholdCheckerWorkItem {

    private final static Logger logger = Logger.getLogger(HistoricRunnerItem.class.getName());
    /**
     * A 3000 ms tolerance taken off the monitoring interval, so data arriving slightly early still
     * counts as a new interval.
     */
    public static final long DELTA_IN_MILLISECONDS = 3000;

    private final HistoricRunnerCounter runningCount;


    public HistoricRunnerItem(ForwardData forwardData, HistoricRunnerCounter runningCount, long cycleNumber) {
        super(forwardData, cycleNumber);
        this.runningCount = runningCount;
    }


    @Override
    public synchronized void setScheduled(boolean scheduled) {
        super.setScheduled(scheduled);
        // The counter returns to zero only if each setScheduled(true) is later matched by
        // setScheduled(false); HistoricRunner waits on that.
        if (scheduled) {
            runningCount.incCounter();
        }
        else {
            runningCount.decCounter();
        }
    }


    @Override
    public void checkThresholdAndHealth(ResourceCache resourceCache, ForwardData forwardData, long timestamp) {
        Observations observations = forwardData.getObservations();
        if (observations != null && observations.timestamps != null) {
            // Raises timestamp to the newest observation. A passed 1000 with observations at 900
            // and 1500 becomes 1500.
            for (long t : observations.timestamps) {
                if (timestamp < t) {
                    timestamp = t;
                }
            }
        }
        if ((resourceCache instanceof VMResourceCache) ||
                (timestamp - resourceCache.getLastDataTimestamp()) > (resourceCache.getMonitoringInterval() * 60000 - DELTA_IN_MILLISECONDS)) {
            super.checkThresholdAndHealth(resourceCache, forwardData, timestamp);
        }
        AnalyticsInternalClient analyticsInternalClient = AnalyticsMain.analytics.getAnalyticsInternalClient();
        Set<UUID> childrenUuids = resourceCache.getChildrenUuids();
        // The parent check runs whether or not the resource's own check ran above. A failure is
        // logged and not rethrown.
        if (childrenUuids != null && childrenUuids.size() > 0) {
            PlatformResult result = analyticsInternalClient.checkThresholdOnParentResources(childrenUuids, resourceCache.getLastTimestamp(), timestamp,
                forwardData,
                this.getCycleNumber());
            if (!result.isSucceeded()) {
                logger.error("Checking thresholds of parent resources didn't completed successfully for resource " + resourceCache.getResourceId());
            }
        }

    }
}
