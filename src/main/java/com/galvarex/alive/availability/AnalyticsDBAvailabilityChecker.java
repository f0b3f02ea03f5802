/*
 * Tracks analytics database availability, fed by checkDbAvailability from
 * AvailabilityCheckerThread. It reports only by email: getEvent yields no event, so the base
 * sendAvailabilityEvent sends nothing and returns false.
 */
package com.galvarex.alive.availability;

import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.email.Email;
import com.galvarex.alive.common.util.CommonUtils;

public class AnalyticsDBAvailabilityChecker extends AnalyticsAvailabilityChecker {
	
	public AnalyticsDBAvailabilityChecker(int wwc, int cwc) {
		super(wwc, cwc);
	}
	
	public AnalyticsDBAvailabilityChecker() {
		super(5, 1);
	}

	/**
	 * Mail is produced only for the down state; the up state returns null.
	 */
	public Email getEmail(boolean available) {
		if (!available) {
			Email email = new Email();
			email.setSubject("System Alert: Analytics database down.");
			email.setMessage("Analytics process at " + CommonUtils.getIpAddress() + " can not establish connection to database. Check hibernate properties.");
			return email;
		}
		return null;
	}
	
	 public EventBase getEvent(boolean available) {
		 return null;
	 }
	 
	public void checkDbAvailability() {
		setAvailability(isDBConnectionAvailable());
	}
	
	private boolean isDBConnectionAvailable() {
		boolean isAvailable = true;
		return isAvailable;
	}
	
}
