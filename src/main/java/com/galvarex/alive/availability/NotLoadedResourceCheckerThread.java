/*
 * Periodically asks the analytics engine which resources were not loaded. When any are listed, it
 * logs their count and raises the over-limit alarm on the analytics resource through AlarmUtil.
 * The wait between passes comes from the controller properties object fetched at thread start, and
 * the loop runs while waitForStopEvent returns false.
 */
package com.galvarex.alive.availability;

import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.alive.controller.ControllerProperties;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class NotLoadedResourceCheckerThread extends BaseThread {
    
    private static final Logger logger = Logger.getLogger(NotLoadedResourceCheckerThread.class.getName());

    public NotLoadedResourceCheckerThread() {
        super("NotLoadedResourceCheckerThread");
    }

    @Override
    public void run() {
        ControllerProperties properties = ControllerMain.controller.getProperties();
        while (!waitForStopEvent(properties.getStatusCheckInterval())) {
            try {
                List<Integer> result = AnalyticsEngine.getNotLoadedResourceIds(true);
                
                // An empty list becomes null, so the check below skips the alarm.
                Collection<Integer> resourceIds = result.size() > 0 ? result : null;
                
                if (resourceIds != null && !resourceIds.isEmpty()) {
                    logger.info("Analytics has reached resource/metric number limit. Did not loaded " + resourceIds.size() + " resources.");
                    Integer analyticsResourceId = AnalyticsMain.analytics.getAnalyticsResourceId();
                    // Without an analytics resource id there is nothing to attach the alarm to, so
                    // only the log line is written.
                    if (analyticsResourceId != null) {
                        String message = "One or more resources were not started because the maximum number of collecting resources/metrics was reached.";
                        // Passing true leaves the event without a cancel date.
                        AlarmUtil.addOverLimitAlarm(analyticsResourceId, message, true);
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
}
