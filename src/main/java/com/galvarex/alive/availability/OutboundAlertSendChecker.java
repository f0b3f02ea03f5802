/*
 * Reports failed outbound alert sends as an alert on the analytics resource. The message is a
 * fixed prefix followed by instanceInfo, which callers set through setInstanceInfo. No email is
 * produced for either state.
 */
package com.galvarex.alive.availability;

import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.MessageEvent;
import com.galvarex.alive.common.email.Email;
import com.galvarex.analytics.AnalyticsMain;

import org.apache.log4j.Logger;

public class OutboundAlertSendChecker  extends AnalyticsAvailabilityChecker{
	
	private static final Logger logger = Logger.getLogger(OutboundAlertSendChecker.class);
	private static final String alertMessage = "Outbound Alert Send Failed for ";
	
	/**
	 * Starts empty, so an event built before setInstanceInfo carries only the prefix.
	 */
	private String instanceInfo = "";

	public OutboundAlertSendChecker(int wwc, int cwc) {
		super(wwc, cwc);
	}
	
	public OutboundAlertSendChecker() {
		super(5, 1);
	}

	public Email getEmail(boolean val) {
		return null;
	}

	/**
	 * Returns null while the analytics resource id is unknown, which makes sendAvailabilityEvent
	 * skip sending.
	 */
	public EventBase getEvent(boolean val) {
		EventBase me = null;
		Integer resId = AnalyticsMain.analytics.getAnalyticsResourceId();
		
		if (resId != null) {
			logger.info((val?"Cancel ":"Create ") + alertMessage + instanceInfo);
			me = getDefaultEvent(resId, alertMessage + instanceInfo, val);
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
		me.setCriticality(2);
		me.setWatchWaitCycle(1);
		me.setManagedExternally(true);
		// The available state yields the same event stamped with a cancel date; the unavailable
		// state leaves the cancel date unset.
		if (val) {
			me.setCancelDate(System.currentTimeMillis());
		}
		
		return me;
	}

	public String getInstanceInfo() {
		return instanceInfo;
	}

	public void setInstanceInfo(String instanceInfo) {
		this.instanceInfo = instanceInfo;
	}
}
