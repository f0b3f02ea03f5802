/*
 * Runs the stats send as a periodic distributed task: each run builds a stats provider manager
 * over the local resource data caching service and calls sendStats. The constructor reads two
 * settings from the analytics configuration, and both must be set before the first run. The first
 * setting is the start time, either a delay from now or an hour of the day. The second is the
 * period between runs. doRun logs and absorbs any exception, so a failed send does not leave the
 * method by an exception.
 */
package com.vmware.vcops.analytics.statsprovider;

import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.analytics.statsprovider.impl.StatsProviderManagerImpl;
import com.vmware.vcops.platform.distributedtask.DistributedScheduler;

import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Scheduler which triggers
 * {@link com.vmware.vcops.analytics.statsprovider.impl.StatsProviderManagerImpl#sendStats()}
 */
public class StatsProviderScheduler extends DistributedScheduler {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(StatsProviderScheduler.class);

    public StatsProviderScheduler() {
        super(StatsProviderScheduler.class.getSimpleName());
        AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();
        assert (analyticsConfiguration != null);
        int startTime = analyticsConfiguration.getStatsProviderSchedulerStartTime();
        // A negative setting is a delay in minutes from construction time. For example, -15 gives
        // now + 15 * 60 * 1000 = 900000 ms. A zero or positive setting is taken as an hour of the
        // day instead.
        if (startTime < 0) {
            // Set the execution time to now plus the offset provided in the
            // configuration. The negative value is used to indicate the times
            // in minutes.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(getCurrentTimeMillis() + (Math.abs(startTime) * 60 * 1000));
            super.setExecutionTime(cal.getTime());
        } else {
            // Values of 24 or more wrap to an hour of the day. For example, 26 becomes 2, so the
            // first run is at 02:00:00.
            startTime = startTime % 24;
            super.setExecutionTime(startTime, 0, 0);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Stats Provider scheduler start time = " + startTime);
        }

        int frequency = analyticsConfiguration.getStatsProviderExecutionFrequencyInMinutes();
        // The configured frequency is in minutes and is converted to milliseconds. For example, 30
        // gives a period of 1800000 ms.
        super.setPeriod(frequency * 60 * 1000);
        if (logger.isDebugEnabled()) {
            logger.debug("Stats Provider update frequency = " + frequency);
        }
    }


    @Override
    protected void doRun() {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Starting stats provider update stats");
            }
            IResourceDataCachingService resourceDataCachingService =
                    AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService();
            // A new manager instance is created on every run, over the local resource data caching
            // service fetched just above.
            StatsProviderManager statsProviderManager = new StatsProviderManagerImpl(resourceDataCachingService);
            if (statsProviderManager == null) {
                logger.info("statsProviderManager is not initialized");
                return;
            }
            statsProviderManager.sendStats();
            if (logger.isDebugEnabled()) {
                logger.debug("Finished stats provider update stats");
            }
        } catch (Exception e) {
            // Failures in the cache lookup or in sendStats are logged with their stack trace and
            // not rethrown, so doRun returns normally after a failed run.
            logger.error("Trigger scheduled stats update failed, errMsg=" + e.getMessage(), e);
        }
    }

}
