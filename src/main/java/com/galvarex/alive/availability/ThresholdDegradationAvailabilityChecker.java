/*
 * Supplies the alert and email for an overloaded threshold-checking pool on the analytics
 * resource. No method here decides the availability state; this class only builds what is sent for
 * each state.
 */
package com.galvarex.alive.availability;

import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.MessageEvent;
import com.galvarex.alive.common.email.Email;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.vcops.platform.common.PlatformEnvironment;

import org.apache.log4j.Logger;

public class ThresholdDegradationAvailabilityChecker extends AnalyticsAvailabilityChecker {
	
	private static final Logger logger = Logger.getLogger(ThresholdDegradationAvailabilityChecker.class);
	
	public ThresholdDegradationAvailabilityChecker() {
		super(1, 1);
	}

	/**
	 * An email is built only for the overloaded state; the recovered state returns null.
	 */
	public Email getEmail(boolean val) {
		if (!val) {
			Email email = new Email();
			email.setSubject("System Alert: Analytics threshold chechikng overloaded.");
			email.setMessage("Analytics threshold chechikng thread pool is overloaded.");
			return email;
		}
		return null;
	}

	/**
	 * The message names the analytics resource through PlatformEnvironment. With no analytics
	 * resource id the method returns null and nothing is sent.
	 */
	public EventBase getEvent(boolean val) {
		EventBase me = null;
		Integer resId = AnalyticsMain.analytics.getAnalyticsResourceId();
		
		if (resId != null) {
			String resourceName = PlatformEnvironment.getAnalyticsResourceName();
			logger.info((val?"Cancel":"Create") + "Analytics threshold checking is overloaded: resource name is " + resourceName);
			me = getDefaultEvent(resId, "Analytics threshold checking is overloaded: resource name is " + resourceName, val);
		}
		
		return me;
	}

	
	protected EventBase getDefaultEvent(int resourceId, String message, boolean val) {
		EventBase me = new MessageEvent();
		me.setNotificationMessage(message);
		me.setEventClass(5);
		me.setEventSubclass(13);
		me.setResId(resourceId);
		me.setStartDate(System.currentTimeMillis());
		me.setType(1);
		me.setUpdateDate(me.getStartDate());
		me.setState(1);
		
		// Criticality 2 with type 1 matches OutboundAlertSendChecker, while ResourceLimitsChecker
		// uses criticality 4.
		me.setCriticality(2);
		me.setWatchWaitCycle(1);
		me.setManagedExternally(true);
		// Only the available state gets a cancel date.
		if (val) {
			me.setCancelDate(System.currentTimeMillis());
		}
		
		return me;
	}
}
