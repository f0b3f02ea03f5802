/*
 * Base for checkers that report availability changes to analytics. Each subclass supplies getEvent
 * for a given state, and sendAvailabilityEvent posts that event through the analytics client held
 * by AnalyticsMain. Constructor arguments pass unchanged to AvailabilityChecker.
 */
package com.galvarex.alive.availability;

import com.galvarex.alive.common.availability.AvailabilityChecker;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;

import org.apache.log4j.Logger;

public abstract class AnalyticsAvailabilityChecker extends AvailabilityChecker {
	
	private static final Logger logger = Logger.getLogger(AnalyticsAvailabilityChecker.class);
	
	public AnalyticsAvailabilityChecker(int wwc, int cwc) {
		super(wwc, cwc);
	}
	
	public AnalyticsAvailabilityChecker(int wwc, int cwc, boolean manageLastState) {
		super(wwc, cwc, manageLastState);
	}

    /**
     * Returns true only when an event was built and the platform reports complete success. A null
     * event from getEvent skips sending and returns false, and a failed send is logged at info
     * level.
     */
    protected boolean sendAvailabilityEvent(boolean available){
        boolean result = false;

        EventBase event = getEvent(available);
        if (event != null) {
            int resId = event.getResId();
            logger.debug("Sending 'Resource " + resId + " is " + ((available)?"":"not") + " available' event to Analytics.");
            
            // The client is read from the running analytics instance on each call, so
            // AnalyticsMain.analytics must be initialised before any event is sent.
            AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
            PlatformResult platformResult = analyticsClient.addEvent(event);
            
            result = platformResult.isSucceededCompletely();
            if(!result) {
            	logger.info("Adding event '" + event.getMessageInfo() + "' for resourceId " + resId + " failed.");
            }
        }
        return result;
    }
}
