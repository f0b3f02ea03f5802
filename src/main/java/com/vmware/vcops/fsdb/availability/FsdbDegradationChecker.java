/*
 * Supplies the alert email and event that the base availability checker issues for an overloaded
 * FSDB instance. getEmail and getEvent both take the availability flag: false builds a raise,
 * while true yields no email but an event carrying a cancel date.
 */
package com.vmware.vcops.fsdb.availability;

import com.galvarex.alive.availability.AnalyticsAvailabilityChecker;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.MessageEvent;
import com.galvarex.alive.common.email.Email;
import com.vmware.vcops.fsdb.FsdbMain;
import com.vmware.vcops.platform.common.PlatformEnvironment;

import org.apache.log4j.Logger;

public class FsdbDegradationChecker extends AnalyticsAvailabilityChecker{

	private static final Logger logger = Logger.getLogger(FsdbDegradationChecker.class);

	public FsdbDegradationChecker(int waitCycle, int cancelCycle) {
		super(waitCycle, cancelCycle);
	}

	/**
	 * Uses a wait cycle and a cancel cycle of 1 each.
	 */
	public FsdbDegradationChecker() {
		super(1, 1);
	}

	public Email getEmail(boolean available) {
		if (!available) {
			Email email = new Email();
			email.setSubject("System Alert: Analytics FSDB overloaded.");
			email.setMessage("Analytics FSDB overloaded.");
			return email;
		}
		return null;
	}

	public EventBase getEvent(boolean available) {
		EventBase me = null;
		Integer resId = FsdbMain.fsdb.getFsdbResourceId();
		// Without a resource id no event is built and null is returned.
		if (resId != null) {
			logger.info((available ? "Cancel" : "Create") + "FSDB overloaded: instance name is " + PlatformEnvironment.getFsdbInstanceName());

			me = getDefaultEvent(resId, "FSDB overloaded: instance name is " + PlatformEnvironment.getFsdbInstanceName(), available);

		} 

	    return me;
	}

	protected EventBase getDefaultEvent(int resourceId, String message, boolean available) {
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
        // An available flag turns the event into a cancellation by stamping the cancel date; the
        // start and update dates stay equal.
        if(available)
            me.setCancelDate(System.currentTimeMillis());

        return me;
    }

}
