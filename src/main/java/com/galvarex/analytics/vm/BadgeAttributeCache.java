/*
 * Keeps the current badge state (critical, immediate, warning, normal or unknown) for one badge
 * metric of a resource, on top of the value tracking in AttributeCache. New values arrive through
 * update: for health, risk and efficiency it converts the score to a criticality, and health is
 * also pushed to the weather map cache. checkAlarms runs the hard and dynamic threshold managers,
 * then derives the state from the resource's badge threshold settings. In historic view mode,
 * getBadgeState instead replays the newest point of the stored metric history. The state travels
 * in Geode deltas alongside the superclass fields.
 */
package com.galvarex.analytics.vm;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.dataobject.vm.VMConstants.BadgeMetricEnum;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.AttributeCacheParam;
import com.galvarex.analytics.dataobject.ObservationList;
import com.galvarex.analytics.dataobject.PredictionsEventInfo;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings.BadgeState;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.geode.DataSerializer;
import org.apache.geode.Delta;
import org.apache.geode.InvalidDeltaException;
import org.apache.log4j.Logger;

public class BadgeAttributeCache extends AttributeCache implements Delta {
	private static final Logger logger = Logger.getLogger(BadgeAttributeCache.class.getName());
	private static final long serialVersionUID = -6606822972204661655L;
	/**
	 * Fixed at construction; it selects how the state is derived: score conversion for health,
	 * risk and efficiency, threshold settings for the rest.
	 */
	private final BadgeMetricEnum badgeMetricEnum;
	/**
	 * Starts as UNKNOWN, is shipped in deltas and is read through getBadgeState.
	 */
	private BadgeState badgeState;
	/**
	 * Only consulted in historic view mode; while it is null, getBadgeState reports UNKNOWN there.
	 */
	private DataPointList metricHistory = null;
	
	public BadgeAttributeCache(AttributeCacheParam param, BadgeMetricEnum badgeMetricEnum) {
		super(param);
		this.badgeMetricEnum = badgeMetricEnum;
		badgeState = BadgeState.UNKNOWN;
	}
	
	@Override
	public void toDelta(DataOutput out) throws IOException {
		if (logger.isDebugEnabled()) logger.debug("toDelta BadgeAttributeCache called: resid:" + resourceId + " attri:" + attributeId);
		super.toDelta(out);
		// Bit 4 of the inherited status flag gates the badge state, and fromDelta reads it under
		// the same bit, so writer and reader must agree on the flag or the stream falls out of
		// step.
		if ((gemFireDeltaStatusFlag & 4) > 0) {
			DataSerializer.writeObject(badgeState, out);
		}
	}
	@Override
	public void fromDelta(DataInput in, int status) throws IOException,
			InvalidDeltaException {
		if (logger.isDebugEnabled()) logger.debug("fromDelta BadgeAttributeCache called: resid:" + resourceId + " attri:" + attributeId);
		// Superclass fields are read first, matching the order in which toDelta wrote them.
		super.fromDelta(in, status);
		try {
			if ((status & 4) > 0) {
				badgeState = (BadgeState)DataSerializer.readObject(in);
			}
		} catch (ClassNotFoundException e) {
			// A class that cannot be loaded is logged and the old state is kept, so the rest of
			// the delta still applies.
			logger.error("fromDelta failed with ClassNotFoundException: " + e.getMessage(), e);
		}
	}

	@Override
	public boolean hasDelta() {
		// A delta is sent whenever the base cache reports a modification; nothing in this class
		// marks it modified when only the badge state changes.
		return super.isModified();
	}
	
	public BadgeMetricEnum getBadgeMetricEnum() {
		return badgeMetricEnum;
	}
	
	@Override
	public String toString() {
		return getMetric();
	}
	
	public BadgeState getBadgeState() {
		// In historic view mode the state is recomputed on every read from the history, not taken
		// from the live field.
		if(AnalyticsMain.analytics.getAnalyticsConfiguration().isHistoricViewModeEnabled()) {
			if(metricHistory == null) {
				logger.info("Null metric history in HVM");
				return BadgeState.UNKNOWN;
			}
			updateInHVM();
		}
		return badgeState;
	}

	private void updateInHVM() {
		long currentTime = System.currentTimeMillis();
		// Takes the newest point before the current wall-clock time; when there is none, the state
		// becomes UNKNOWN.
		DataPointList dataPoints = metricHistory.getLastBeforeCertainTime(currentTime);
		
		if(dataPoints == null) {
			badgeState = BadgeState.UNKNOWN;
			return;
		}
		
		// Only the first entry of the returned list is used.
		long timestamp = dataPoints.getTimeStamps()[0];
		double value = dataPoints.getValues()[0];
		updateValue(timestamp, value);
		
		// Score badges go through the criticality mapping; the rest use the resource's threshold
		// settings against the value just stored.
		if (badgeMetricEnum == BadgeMetricEnum.HEALTH || badgeMetricEnum == BadgeMetricEnum.RISK || badgeMetricEnum == BadgeMetricEnum.EFFICIENCY) {
			update(timestamp, value);
		} else {
			updateBadgeState();
		}
	}

	@Override
	public void checkAlarms(long timestamp, PredictionsEventInfo newPredictionsEvents, ObservationList abnormalityData ) throws Exception {
		if (logger.isDebugEnabled()) logger.debug("Check Attr Threadhold" + resourceId + "-" + attributeId);
		// Points older than the last processed one are logged and dropped, so neither the
		// thresholds nor the badge state move backwards.
		if (timestamp >= lastTimestamp) {
			if (hardThresholdManager != null) {
				// A last value of -1.0 cancels any hard-threshold alarm instead of checking it.
				if (lastValue == -1.0D) {
					hardThresholdManager.cancelAlarm(timestamp);
				} else {
					hardThresholdManager.checkThreshold(timestamp, lastValue, null, newPredictionsEvents, null);
				}
			}
			if (dynamicThresholdManager != null) {
				if (!isExclude()) {
					dynamicThresholdManager.checkThreshold(timestamp, lastValue, null, newPredictionsEvents, abnormalityData);
				}
			}
			// Badge state is refreshed after the threshold checks, using the same lastValue.
			updateBadgeState();
		} else {
			logger.warn(String.format("Received data point for attribute kind %s (RID:%d, ATTRID:%d) will be skipped because its timestamp is less than the timestamp of last processed data point (lastTimestamp=%d, currentTimestamp=%d).",
					getAttribute(), resourceId, attributeId, lastTimestamp, timestamp));
		}
		if (logger.isDebugEnabled()) logger.debug("Complete Attr Threadhold" + resourceId + "-" + attributeId);
	}

	private void update(long timestamp, double value) {
		if(badgeMetricEnum == BadgeMetricEnum.HEALTH) {
			//Update the weather map cache with the new health value
			WeatherMapCache weatherMapCache = AnalyticsEngine.getWeatherMapCache();
			assert(weatherMapCache != null);
			weatherMapCache.updateCache(resourceId, timestamp, value);
		}
		if(badgeMetricEnum == BadgeMetricEnum.HEALTH || badgeMetricEnum == BadgeMetricEnum.RISK || badgeMetricEnum == BadgeMetricEnum.EFFICIENCY) {
			boolean isRisk = false;
			// Only RISK sets the flag passed to the score conversion.
			if(badgeMetricEnum == BadgeMetricEnum.RISK) {
				isRisk = true;
			}
			
			int intVal = CommonUtils.convertScoreToCriticality(value, isRisk);
            
			// Criticality codes run from 4 as CRITICAL down to 1 as NORMAL; for example, a score
			// converted to 3 yields IMMEDIATE, and any other code, such as 0, yields UNKNOWN.
			switch(intVal) {
			case 4:
				badgeState = BadgeState.CRITICAL;
				break;
			case 3:
				badgeState = BadgeState.IMMEDIATE;
				break;
			case 2:
				badgeState = BadgeState.WARNING;
				break;
			case 1:
				badgeState = BadgeState.NORMAL;
				break;
			default:
				badgeState = BadgeState.UNKNOWN;
				break;
			}
		}
	}

	@Override
	public void update(ResourceCache resourceCache, long timestamp, double value) {
		// The base cache records the point first; the score mapping then runs, leaving non-score
		// badges unchanged until checkAlarms or updateBadgeState.
		super.update(resourceCache, timestamp, value);
		update(timestamp, value);
	}
	
	public void updateBadgeState() {
		// The resource's cache must be present on this node to supply threshold settings; when it
		// is missing, the state is left unchanged and a warning is logged.
		ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(Integer.valueOf(resourceId));
		if (resourceCache != null)
		{
			if (lastValue == -1.0D) {
				badgeState = BadgeState.UNKNOWN;
				if (logger.isDebugEnabled()) logger.debug("Change " + badgeMetricEnum.name + "state to UNKNOWN for resource " + resourceId);
			} else {
				BadgeThresholdSettings badgeThresholdSettings = resourceCache.getBadgeThresholdSettingsForResource();
				// Without settings, the previous state is kept.
				if(badgeThresholdSettings != null) {
					updateBadgeState(lastValue, badgeThresholdSettings);
					if (logger.isDebugEnabled()) {
						logger.debug("Updated badge state for resource: " + resourceId + " badge:" + badgeMetricEnum.getMetricKey() + " state:" + badgeState);
					}
				}
			}
		}
		else
		{
			logger.warn("Unable to update badge state, ResourceCache not found: " + resourceId);
		}
	}
	private void updateBadgeState(double value, BadgeThresholdSettings badgeThresholdSettings) {
		if(badgeThresholdSettings == null) {
			logger.error("Null BadgeThresholdSettings");
			return;
		}
		// Only metrics listed as child badge keys are evaluated; others return with the state
		// unchanged.
		if( Badge.CHILD_BADGE_METRIC_KEYS.contains(badgeMetricEnum.getMetricKey().getMetric()) == false ) {
			return;
		}
		Badge badge = Badge.fromMetricKey(badgeMetricEnum.getMetricKey().getMetric());
		assert(badge != null);
		BadgeState state = badgeThresholdSettings.getBadgeState(badge, value); 
		// A null result keeps the previous state.
		if(state == null) {
			logger.info("Unable to compute the badge state: " + badge.getName());
			return;
		}
		if(badgeState != state) {
			if (logger.isDebugEnabled()) {
				logger.debug("Badge state changed - " + badge.getName() + ": "
						+ (badgeState == null ? "null" : badgeState.getName()) + " -> " + state.getName());
			}
		}
		badgeState = state;
	}

	/**
	 * Takes settings from the caller and uses lastValue directly, skipping both the resource cache
	 * lookup and the -1.0 check done by the no-argument form.
	 */
	public void updateBadgeState(BadgeThresholdSettings badgeThresholdSettingsForResource) {
		if(badgeThresholdSettingsForResource == null) {
			return;
		}
		if(lastValue != null) {
			updateBadgeState(lastValue, badgeThresholdSettingsForResource);
			if (logger.isDebugEnabled()) logger.debug("Badge lastValue is " + lastValue + ", so calculating state for badge:" + badgeMetricEnum.getMetricKey() + " state:" + badgeState + " resourceId:" + resourceId);
		} else {
			if (logger.isDebugEnabled()) logger.debug("Badge lastValue is null, so state not calculated. badge:" + badgeMetricEnum.getMetricKey() + " resourceId:" + resourceId);
		}
	}
	
	/**
	 * Supplies the series that getBadgeState replays in historic view mode.
	 */
	public void setMetricHistory(DataPointList metricHistory) {
		this.metricHistory = metricHistory;
	}
}
