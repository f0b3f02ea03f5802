/*
 * Runs as a distributed timer that, on each tick, walks the local capacity metric cache keyed by
 * integer resource id. For every resource with at least one metric whose cached points pass
 * cacheUpdatedAfter against the resource's previous stamp, it stamps the resource data service
 * with the tick time. The period is read from the capacity settings file only once, when the bean
 * is built, so a changed setting takes effect only for a new instance.
 */
package com.vmware.vcops.platform.capacity;

import com.galvarex.analytics.AnalyticsConstants;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.AnalyticsTimer;
import com.galvarex.analytics.dataobject.CapacityDatapoints;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.platform.common.PropertiesConfigurationWrapper;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.distributedtask.DistributedTimer;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.log4j.Logger;

/**
 * The capacity pre-computation (bean "capacityPrecomputationScheduler" of the capacity Spring
 * context): every capacityPrecomputationPeriod minutes (capacity.properties, 60 when absent) it
 * records, for each resource whose cached five-minute capacity points are newer than its last
 * pre-computation, that pre-computation ran for it then.
 */
public class CapacityPrecomputationScheduler extends DistributedTimer {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(CapacityPrecomputationScheduler.class);

    public CapacityPrecomputationScheduler() {
        // The period in minutes becomes milliseconds here; for example, 60 gives 3,600,000.
        this(TimeUnit.MINUTES.toMillis(precomputationPeriodInMinutes()));
    }

    private CapacityPrecomputationScheduler(long period) {
        super(CapacityPrecomputationScheduler.class.getSimpleName(), period, period);
    }

    private static int precomputationPeriodInMinutes() {
        try {
            // A missing key yields the default of 60. An unreadable file falls to the catch below,
            // which also uses 60, so it does not stop the bean from being built.
            return new PropertiesConfigurationWrapper(AnalyticsMain.analytics.getAnalyticsConfiguration().getCapacityPropFilePath())
                    .getInteger(AnalyticsConstants.CAPACITY_PRE_COMPUTATION_PERIOD, 60);
        } catch (ConfigurationException e) {
            logger.error("Could not read the capacity pre-computation period, using 60 minutes", e);
            return 60;
        }
    }

    @Override
    protected void doRun() {
        DataServiceContainer services = AnalyticsMain.analytics.getDataServiceContainer();
        IResourceDataService resources = services.getResourceDataService();
        // Read once before the loop, so every resource stamped in one run gets the same time.
        long now = AnalyticsTimer.getCurrentTimeInMillis();
        for (Map.Entry<Integer, Map<Integer, CapacityDatapoints>> entry
                : AnalyticsMain.analytics.getGemfireCommunicator().getCapacityMetricCache().entrySet()) {
            XDBDocumentID id = services.getLocalResourceDataCachingService().getIdByIntegerId(entry.getKey());
            // Cache entries whose integer id no longer maps to a resource document are skipped.
            if (id == null) {
                continue;
            }
            Long last = resources.getLastCapacityPreComputationTrueTime(id.getUUID());
            for (CapacityDatapoints points : entry.getValue().values()) {
                // A resource never stamped (null) has its cached points checked against time 0.
                if (points != null && points.cacheUpdatedAfter(last == null ? 0L : last)) {
                    resources.setLastCapacityPreComputationTrueTime(id.getUUID(), now);
                    // One newer metric is enough, and leaving the loop here keeps it to a single
                    // write per resource per run.
                    break;
                }
            }
        }
    }
}
