/*
 * Background loop that checks database availability every 30 seconds until a stop is signalled. On
 * every 20th pass it also checks resource limits, so those checks run at least ten minutes apart.
 */
package com.galvarex.alive.availability;

import com.galvarex.alive.common.util.BaseThread;

import org.apache.log4j.Logger;

public class AvailabilityCheckerThread extends BaseThread {
	
	private static final Logger logger = Logger.getLogger(AvailabilityCheckerThread.class);
	private final int SLEEP_INTERVAL = 30000;
	private final int CYCLE_COUNT = 20;
	private final AnalyticsDBAvailabilityChecker analyticsDBAvailabilityChecker;
	private final ResourceLimitsChecker resourceLimitsChecker;

	public AvailabilityCheckerThread() {
		super("AvailabilityCheckerThread");
		analyticsDBAvailabilityChecker = new AnalyticsDBAvailabilityChecker();
		resourceLimitsChecker = new ResourceLimitsChecker();
	}
	
	@Override
	public void run() {
        int cycleCount = 0;
		while (!checkStopEvent()) {
			try {
                ++cycleCount;
				analyticsDBAvailabilityChecker.checkDbAvailability();
                // Pass 20 runs both checks and resets the counter, so passes 1 to 19 of each round
                // check only the database.
                if (cycleCount % CYCLE_COUNT == 0){
                    cycleCount = 0;
                    resourceLimitsChecker.checkResourceLimits();
                }
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			waitForStopEvent(SLEEP_INTERVAL);
		}
	}
}
