/*
 * Compares the number of resources cached locally by this node against the configured maximum, and
 * raises or cancels an over-limit alert and email. checkResourceLimits, called from
 * AvailabilityCheckerThread, computes the state and hands it to setAvailability. count and
 * maxResources are refreshed during that check and read afterwards by getEmail and getEvent for
 * their messages.
 */
package com.galvarex.alive.availability;

import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.MessageEvent;
import com.galvarex.alive.common.email.Email;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import org.apache.log4j.Logger;

public class ResourceLimitsChecker extends AnalyticsAvailabilityChecker{
	
	private static final Logger logger = Logger.getLogger(ResourceLimitsChecker.class);
	
	/**
	 * Keeps its previous value, starting from 0, when no Gemfire communicator is available.
	 */
	int count = 0;
	int maxResources = 0;
	
	public ResourceLimitsChecker() {
		super( 2, 1);
	}

	public Email getEmail(boolean val) {
		if (!val) {
			Email email = new Email();
			email.setSubject("System Alert: Number of Resources Exceeds Supported Limit.");
			email.setMessage("The Number of Resources Monitored by the Server at " + CommonUtils.getIpAddress() + " exceeds the Supported Limit. " +
				"The Number of Resources is:" + count + "; The Maximum supported number is:" + maxResources + ". Please Select a Subset of the Inventory to Monitor.");
			return email;
		}
		return null;
	}

	/**
	 * Returns null while the analytics resource id is unknown, so nothing is sent.
	 */
	public EventBase getEvent(boolean val) {
		EventBase me = null;
		Integer resId = AnalyticsMain.analytics.getAnalyticsResourceId();
		
		if (resId != null) {
			logger.info((val?"Cancel":"Create") + " The Number of Resources is:" + count + "; The Maximum supported number is:" + maxResources + ".\n");
			me = getDefaultEvent(resId, "Number of monitored resources by this node exceeds supported limit of - "+maxResources+". Possible loss of data.", val);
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
		
		me.setCriticality(4);
		// The watch and cancel wait cycles match the 2 and 1 passed to the base constructor.
		me.setWatchWaitCycle(2);
        me.setCancelWaitCycle(1);
		me.setManagedExternally(true);
		if (val) {
			me.setCancelDate(System.currentTimeMillis());
		}
		
		return me;
	}
	
	public void checkResourceLimits() {
		setAvailability(isUnderResourceLimit());
	}
	
	private boolean isUnderResourceLimit() {
		boolean isUnderLimit = false;

  		GemfireCommunicator gemComm;

		try {
			gemComm = AnalyticsMain.analytics.getGemfireCommunicator();
			if(gemComm != null) {
				count = gemComm.getLocalPrimaryResourceCaches().size();
			}

			maxResources = AnalyticsMain.analytics.getAnalyticsConfiguration().getMaxNumberOfResources();
			if(logger.isDebugEnabled()){
				logger.debug("Number of resources:" + count);
			}
			// Only a strictly greater count is over the limit. With a maximum of 1000, a count of
			// 1000 counts as under the limit and cancels the alarm, while 1001 raises it.
			if (count > maxResources) {
				isUnderLimit = false;
			}
			else {//under limit, cancel the alarm.
				isUnderLimit = true;
			}
		} catch(Exception e) {
   			  logger.error("The error occured in isUnderResourceLimit" + ExceptionUtils.getMessage(e), e);
			isUnderLimit = false;
		}
		
		return isUnderLimit;
	}
}
