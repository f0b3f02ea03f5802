/*
 * Schedules a licensing check that first waits for the analytics node's initial cache load and
 * runs the check only if that load finishes in time. The constructor sets the first execution time
 * and the period; doRun polls the analytics client through waitForAnalyticsCache and then calls
 * the licensing service.
 */
package com.vmware.vcops.analytics.licensing;

import com.galvarex.analytics.AnalyticsMain;
import com.vmware.vcops.licensing.LicensingAnalyticsService;
import com.vmware.vcops.platform.distributedtask.DistributedScheduler;

import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Schedules the periodic licensing check.
 */
public class LicensingDistributedScheduler extends DistributedScheduler {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(LicensingDistributedScheduler.class);

    public LicensingDistributedScheduler(int startTime, int periodMins) {
        super(LicensingDistributedScheduler.class.getSimpleName());
        // A negative startTime is read as minutes from now: -5 sets the first run 5 * 60 * 1000 =
        // 300000 ms after the current time. Zero or more is handed to setExecutionTime with two
        // zero arguments.
        if(startTime < 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(getCurrentTimeMillis() + Math.abs(startTime) * 60 * 1000);
            super.setExecutionTime(cal.getTime());            
        } else {
            super.setExecutionTime(startTime, 0, 0);
        }
        
        // Minutes become milliseconds in int arithmetic, so 60 gives 3600000; the product stays
        // exact only up to 35791 minutes.
        super.setPeriod(periodMins * 60 * 1000);
    }

    @Override
    protected void doRun() {
        logger.info("Starting the licensing check task.");
        boolean successful = waitForAnalyticsCache();
        if (successful) {
            logger.info("Analytics cache has finished loading. License checking will now proceed.");
            LicensingAnalyticsService licensingService = AnalyticsMain.analytics.getLicensingService();
            licensingService.checkLicensing();
            logger.info("Finished the licensing check task.");
        } else {
            logger.info("Analytics cache has not finished loading. License checking will not proceed.");
        }
    }

    /**
     * Poll until Analytics node has finished loading its resource cache. Poll interval is 15 seconds and roughly 40 minutes
     * is the max time allowed to wait.
     *
     * @return true iff initial analytics cache loading completed, false if polling has timed out or otherwise failed.
     */
    private boolean waitForAnalyticsCache() {
        boolean successful = (Boolean) AnalyticsMain.analytics.getInitParam().analyticsClient.isInitialAnalyticsCacheLoadCompleted().getValue();
        int tries = 0;
        // One check runs before the loop, plus up to 160 more 15 seconds apart, for at most 160 *
        // 15 = 2400 seconds, which is 40 minutes of sleeping.
        while (!successful && (tries < 160)) {
            tries++;
            sleep(15000L);

            successful = (Boolean) AnalyticsMain.analytics.getInitParam().analyticsClient.isInitialAnalyticsCacheLoadCompleted().getValue();
        }
        return successful;
    }

    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag makes every later Thread.sleep in the loop throw at
            // once, so the remaining polls run back to back instead of waiting.
            Thread.currentThread().interrupt();
        }
    }

}
