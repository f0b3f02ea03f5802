/*
 * Keeps at most one active ValueEvent per wrapper and decides, one data point at a time, when that
 * event starts, is updated or is cancelled. checkWaitAndCancelCycles receives a non-null newEvent
 * when the point violates and null when it is in bounds. It feeds the violation and inbound
 * counters declared by ViolationInboundCounter, and the wait-cycle and cancel-cycle checks there
 * decide whether to alarm or cancel. Subclasses react through onCancel and onInbound.
 * getMonitoringInterval resolves a resource's monitoring interval from the resource data cache and
 * falls back to the default.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.common.AlarmLocalizationUtil;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class BaseThresholdWrapper implements Serializable, ViolationInboundCounter {
	private static final long	serialVersionUID	= 3505818299367069907L;
	private static final Logger	logger				= Logger.getLogger(ThresholdObjectWrapper.class);
	/**
	 * The currently raised event, or null when none is active; isThresholdActive and the cancel
	 * path both key off this field.
	 */
	protected ValueEvent		event				= null;
	/**
	 * Static, so setTest on any instance switches every wrapper to the fixed 5-unit interval in
	 * getMonitoringInterval.
	 */
	static boolean				TEST				= false;

	public void setTest() {
		TEST = true;
	}

	protected abstract void onCancel(ValueEvent event, long timestamp, ObservationList abnormalityData);

	protected abstract void onInbound();

	protected abstract void onOutbound();

	public void setEvent(ValueEvent event) {
		this.event = event;
		// Counters restart whenever the event is replaced, so cycles counted for an earlier event
		// do not carry over.
		resetCounters();
	}

	boolean isThresholdActive() {

		if (event != null) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns checkWaitCycle's verdict for the new event's wait-cycle count, and only logs when
	 * that verdict suppresses the alarm.
	 */
	protected boolean shouldAlarm(ValueEvent newEvent, long timestamp, int resourceId) {
		boolean alarm = checkWaitCycle(newEvent.getWatchWaitCycle(), timestamp, resourceId);
		if (logger.isDebugEnabled()) {
			if (!alarm) {
				logger.debug("Violation of resource " + newEvent.getResId() + ", metric " + newEvent.getAttrId32()
				        + " is skipped because of Violation cycle counter.");
			}
		}
		return alarm;
	}

	/**
	 * Returns the active event after this data point, which is null when nothing is raised or the
	 * event was just cancelled.
	 */
	protected ValueEvent checkWaitAndCancelCycles(int resourceId, long timestamp, String value, String strValue, ObservationList abnormalityData, ValueEvent newEvent) {

		if (newEvent != null) {
			// There is an outbound.
			incrementViolationCounter(timestamp);
			if (logger.isDebugEnabled()) {
				logger.debug("Violation exists for DP(" + timestamp + "," + value + ")");
				logger.debug("Violation counter = " + printViolationCounters());
				logger.debug("New event wait cycles = " + newEvent.getWatchWaitCycle());
			}

			if (shouldAlarm(newEvent, timestamp, resourceId)) {
				// Prefers the caller's string value in the message and uses the event's own
				// message info only when strValue is null.
				String msg = AlarmLocalizationUtil.formatShortAlarmMessage(newEvent.getEventClass(), newEvent.getEventSubclass(), newEvent.getViolation(), strValue == null ? newEvent.getMessageInfo() : strValue);
				// A first alarm gets the same start and update date, so the start date is the
				// first cycle that passed the wait check.
				if (event == null) { // new event
					newEvent.setResId(resourceId);

					newEvent.setStartDate(timestamp);
					newEvent.setUpdateDate(timestamp);
					newEvent.setNotificationMessage(msg);
					// Later violations modify this same object, keeping its start date and
					// resource id and changing only the update date, violation and message.
					event = newEvent;
				} else {
					// We need to update the values in the existing event
					event.setUpdateDate(timestamp);
					event.setViolation(newEvent.getViolation());
					event.setNotificationMessage(msg);
				}
			}
		} else {
			// There is no outbound.
			incrementInboundCounter(timestamp);

			if (logger.isDebugEnabled()) {
				logger.debug("No violation for DP(" + timestamp + "," + value + ")");
				logger.debug("Inbound counter = " + printViolationCounters());
			}

			if (event != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Event cancel cycles = " + event.getCancelWaitCycle());
				}

				// The event stays active through in-bound points until the cancel-cycle check
				// passes.
				if (checkCancelCyle(event.getCancelWaitCycle(), timestamp, resourceId)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Cancelling the event by id = " + event.getxAlarmID());
					}

					onCancel(event, timestamp, abnormalityData);
					// Clearing the event means the next alarming violation builds a fresh event
					// with a new start date.
					event = null;
				}
			} else {
				// onInbound is called only when no event is active.
				onInbound();
			}
		}

		return event;
	}

	/**
	 * Goes from the integer id to the document id, then to a UUID, then to the cached resource
	 * data. It returns the default interval when the document id or cached data is missing, or
	 * when the stored interval is 0.
	 */
	protected static int getMonitoringInterval(int resourceId) {
		if (TEST) {
			return 5;
		}

		IResourceDataCachingService resDataService = AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService();
		XDBDocumentID resourceDocId = resDataService.getIdByIntegerId(resourceId);
		if (resourceDocId == null) {
			logger.error("Resource doc id is null in checkCycleTimestamp. resId:" + resourceId + ". using default_monitoring interval");
			return CommonConstants.DEFAULT_MONITORING_INTERVAL;
		}
		// UUID.fromString throws IllegalArgumentException if the document's UUID string is not in
		// standard form.
		UUID resourceUuid = UUID.fromString(resourceDocId.getUUID());
		CachedResourceData resData = AnalyticsEngine.getCachedResourceData(resDataService, resourceUuid);
		int monitoringInterval = CommonConstants.DEFAULT_MONITORING_INTERVAL;
		if (resData == null) {
			logger.warn("Cached resource data null when trying to get monitoring interval for resId:" + resourceId + ". hence using default_monitoring interval");
		} else {
			monitoringInterval = resData.getMonitoringInterval();
			if (monitoringInterval == 0) {
				return CommonConstants.DEFAULT_MONITORING_INTERVAL;
			}
		}
		return monitoringInterval;
	}
}
