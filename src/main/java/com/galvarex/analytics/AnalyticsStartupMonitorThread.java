package com.galvarex.analytics;

import com.galvarex.alive.common.util.BaseThread;

import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 *  Monitor thread that stops the Analytics JVM if the
 *  Analytics gemfire cache is not created within
 *  MAX_WAIT_COUNTER poll intervals.
 */
public class AnalyticsStartupMonitorThread extends BaseThread {
    private static final Logger logger = Logger.getLogger(AnalyticsStartupMonitorThread.class.getName());
    /**
     * Volatile because it is set by another thread through setCacheCreated and read in run.
     */
    private volatile boolean isCacheCreated = false;
    private static final Integer POLL_INTERVAL_MILLIS = 1*60*1000; // 1 minute
    private static final Integer MAX_WAIT_COUNTER = 10; // 10 minutes

    public void run()
    {
        int count = 0;
        // Each completed wait without the cache being created adds one to count. With 1-minute
        // waits, the 10th such wait is about 10 minutes after start.
        while (! waitForStopEvent(POLL_INTERVAL_MILLIS)) {
            // The flag is checked only after each wait, so a cache created right after start is
            // noticed up to one minute later.
            if (isCacheCreated) {
                break;
            } else {
                count++;
            }
            // The equality test makes stop run once, when count first reaches 10.
            if (count == MAX_WAIT_COUNTER) {
                logger.error("Analytics gemfire cache creation is stuck for more than " + MAX_WAIT_COUNTER
                        + " minutes. This maybe due to some possible race condition in the cluster. So, restarting analytics");
                WrapperManager.stop(-1); // Stop with exit code -1
            }
        }
    }

    /**
     * Marks whether the Analytics gemfire cache has been created.
     */
    public void setCacheCreated(boolean isCacheCreated) {
        this.isCacheCreated = isCacheCreated;
    }
}
