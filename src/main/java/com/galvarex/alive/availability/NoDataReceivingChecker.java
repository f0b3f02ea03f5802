package com.galvarex.alive.availability;

import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.MessageEvent;
import com.galvarex.alive.common.email.Email;
import com.galvarex.analytics.dataobject.AnalyticsEngine;

import org.apache.log4j.Logger;

/**
 * Tracks resources under one adapter resource (airId) that receive no data, and keeps one event
 * listing them.
 */
public class NoDataReceivingChecker extends AnalyticsAvailabilityChecker{
	
	private static final Logger logger = Logger.getLogger(NoDataReceivingChecker.class);

	private int airId;
	private String resouceNames;
	private int resourceCount;
	
	/**
	 * Names are loaded at construction, and wwc and cwc are both 1, so one cycle is enough to
	 * change state.
	 */
	public NoDataReceivingChecker(Integer airId){
		super(1, 1);
		this.airId = airId;
		this.resouceNames = AnalyticsEngine.getNoDataReceivingEventsHandler().getNoDataReceivingResourceNames(airId);
	}

	public Email getEmail(boolean val) {
		if (!val) {
			Email email = new Email("System Alert: Some resources do not receive data from adapter", resourceCount + " resource(s) do not receive data from this adapter resource:" + resouceNames);
			return email;
		}
		return null;
	}

	/**
	 * val true logs "Cancel" and stamps a cancel date. The message reads resourceCount and
	 * resouceNames at call time, so both must be updated before setAvailability runs.
	 */
	public EventBase getEvent(boolean val) {
		EventBase me = null;
		String messageString =  resourceCount + " resource(s) do not receive data from this adapter resource: " + resouceNames;

		logger.info((val?"Cancel ":"Create ") + messageString + "\n");
		me = getDefaultEvent(airId, messageString, val);
		
		return me;
	}

	
	protected EventBase getDefaultEvent(int resourceId, String message, boolean val) {
		// Class 3 and subclass 9 are set through the constructor, and the start date is now.
		EventBase me = new MessageEvent(resourceId, 3, 9, System.currentTimeMillis());
		me.setNotificationMessage(message);
		
		me.setType(2);
		me.setUpdateDate(me.getStartDate());
		me.setState(1);

		me.setCriticality(3);
		me.setWatchWaitCycle(1);
		me.setCancelWaitCycle(1);
		me.setManagedExternally(true);
		if (val) {
			me.setCancelDate(System.currentTimeMillis());
		}
		
		return me;
	}
	
	/**
	 * Transitions: 0 known and none down does nothing; 0 known and some down raises; some known
	 * and none down cancels; some known and some down cancels and re-raises with the new count.
	 * For example, 3 then 5 down cancels "3 resource(s)" and raises "5 resource(s)".
	 */
	public void checkAvailability(int numberOfDownResources) {
		//if the total resource count is 0 while the current noDataReceivingResCount is 0, it means this is the server-start, we do not need to count the noDataReceivingResourceNames at the beginning
		if(resourceCount == 0 && numberOfDownResources < 1){
			return;
		}else{
			if(resourceCount == 0){
				//if current resource count is 0 (since the start), while the down resource count is not 0, we need to create an event.
				resourceCount = numberOfDownResources;
				this.resouceNames = AnalyticsEngine.getNoDataReceivingEventsHandler().getNoDataReceivingResourceNames(airId);
				this.setAvailability(false);
			}else{
				if(numberOfDownResources < 1){
					//if the down resource count is 0 while the current resource count is not 0, we need to cancel the event;
					this.setAvailability(true);
					// Reset after the cancel, so the cancel message still reports the old count.
					resourceCount = 0;
				}else{
					//if both the current resource count and down resource count is not 0, it means we need to count the resources and create a event
					this.setAvailability(true);
					resourceCount = numberOfDownResources;
					this.resouceNames = AnalyticsEngine.getNoDataReceivingEventsHandler().getNoDataReceivingResourceNames(airId);
					this.setAvailability(false);
				}
			}
		}
	}

	/**
	 * Sets the count without refreshing names. A nonzero value makes the next checkAvailability
	 * treat the event as already raised.
	 */
	public void setResCount(int rc){
		this.resourceCount = rc;
	}
}
