/*
 * Holds the latest string value of one property of one resource, plus an optional checker that
 * evaluates string thresholds and composite conditions against it. update stores each new value
 * and flags it for replication, and checkAlarms then evaluates the checker against the stored
 * value. Changes are shipped as Geode deltas: toDelta and fromDelta must write and read the same
 * fields in the same order after the base class fields. In historic view mode, the last value is
 * read from the history service instead of the stored field.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.his.HisPropertiesResult;
import com.vmware.statsplatform.persistence.util.HVMUtils;
import com.vmware.vcops.analytics.symptomdef.EvaluationPlanLeaf;
import com.vmware.vcops.common.violation.MetricViolation;
import com.vmware.vcops.platform.common.StringReferenceCache;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.geode.DataSerializer;
import org.apache.geode.Delta;
import org.apache.geode.InvalidDeltaException;
import org.apache.log4j.Logger;

/**
 * A runtime instance place holder for non-timeseries/single value/string property data.
 * Tracks per-resource property data during data processing.
 *
 */
public class StringPropertyCache
extends PropertyCache
implements Delta
{

	private static final long serialVersionUID = 1623494357781593297L;
	private static final Logger logger = Logger.getLogger(StringPropertyCache.class);

	/**
	 * Interned through StringReferenceCache, so equal values share one String instance.
	 */
	private String lastValue = null;
	/**
	 * Null when no threshold, alarm or composite condition applies. Each method that uses the
	 * checker handles the null case.
	 */
	protected StringPropertyChecker stringChecker = null;

	public StringPropertyCache(int resourceId, MetricKey metricKey) {
		super(resourceId, metricKey);
	}

	@Override
	public void toDelta(DataOutput out) throws IOException {
		logger.debug("toDelta StringPropertyCache called: resid:" + this.resourceId + " prop:"
				+ getMetricKey());
		super.toDelta(out);

		// Bit 0x4 marks lastValue as changed and is set by update. fromDelta tests the same bit,
		// so the optional string must sit right after the base class fields.
		if ((gemFireDeltaStatusFlag & 0x4) > 0) {
			DataSerializer.writeString(lastValue, out);
		}
		// The boolean is always written so the reader knows whether a checker follows. The
		// modified flag is cleared first, so an unchanged checker is not sent again.
		if (stringChecker != null && stringChecker.isModified()) {
			out.writeBoolean(true);
			stringChecker.setModified(false);
			DataSerializer.writeObject(stringChecker, out);
		} else {
			out.writeBoolean(false);
		}

	}

	@Override
	public void fromDelta(DataInput in, int status) throws IOException, InvalidDeltaException {
		logger.debug("fromDelta StringPropertyCache called: resid:" + this.resourceId + " prop:"
				+ getMetricKey());
		super.fromDelta(in, status);
		try {
			// Uses the same 0x4 bit as toDelta. When the bit is clear, the current lastValue is
			// kept.
			if ((status & 0x4) > 0) {
				// use StringReferenceCache to dedupe String
				lastValue = StringReferenceCache.getInstance().get(
						DataSerializer.readString(in));
			}
			if (in.readBoolean()) {
				// The received checker replaces the local one wholesale, and its symptom
				// conditions are then restored.
				stringChecker = (StringPropertyChecker) DataSerializer.readObject(in);
				stringChecker.fixSymptomConditions();
			}
		} catch (ClassNotFoundException e) {
			// The exception is logged and not rethrown, so the cache keeps whatever was read up to
			// that point.
			logger.fatal("fromDelta failed with ClassNotFoundException: " + e.getMessage(), e);
		}
	}

	@Override
	public void fromDelta(DataInput in) throws IOException, InvalidDeltaException {
		// Only the status-aware overload is supported, because the string field depends on the
		// status bits.
		throw new NotImplementedException("default from delta not implemented");
	}

	@Override
	public boolean hasDelta() {
		boolean mgrs = false;
		mgrs |= stringChecker == null ? false : stringChecker.isModified();
		// A delta exists when either the base fields or the checker have changed.
		return super.isModified() || mgrs;
	}

	public String getLastStrValue(){
		synchronized(this){
		    // In historic view mode, the value is fetched from the history service for a
		    // zero-length period at the current time, taking the first period's value. Any
		    // failure, including a missing result or an empty list, is logged and gives null.
		    if(HVMUtils.isHistoricViewModeEnabled) {
		        String returnValue = null;
		        try {
		        	String resourceUuid = (AnalyticsEngine.getResourceDataCachingService().getIdByIntegerId(resourceId)).getUUID();
		        	HashSet<String> metricKeys = new HashSet<>();
		        	metricKeys.add(getMetricKey().toString());
		        	Date currentDate = new Date();
		        	HisPropertiesResult result = AnalyticsMain.analytics.getDataServiceContainer().getHisShardClient().retrieveHistoricalResourceProperties(resourceUuid, metricKeys, null, currentDate, currentDate);
		        	List<HisPropertiesResult.PropertyPeriod> lists =  result.getProperties().get(getMetricKey().toString());
		        	returnValue = lists.get(0).getValue();
		        } catch (Exception e) {
		            logger.info("Cannot get last value for resource " + resourceId + " and metricKey " + getMetricKey().toString() + " " + e.getLocalizedMessage(), e);
		        }
		        return returnValue;
		    }

			return lastValue;
		}

	}
	
	public Double getLastValue(){
		// A string property has no numeric last value, so this always returns null.
		return null;
	}

	public void update(long timestamp, String stringValue){
		synchronized (this) {
			lastTimestamp = timestamp;
			// The timestamp and value are replaced together under the lock, and 0x4 queues the
			// value for the next delta.
			lastValue = StringReferenceCache.getInstance().get(stringValue);
			this.gemFireDeltaStatusFlag |= 0x4;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Updated property " + getMetric() + " of Resource " + resourceId + ", timestamp=" + timestamp + ", svalue=" + stringValue);
		}
	}

	public void checkAlarms(long timestamp, PredictionsEventInfo newPredictionsEvents,
			ObservationList abnormalityData) throws Exception {

		// Without a checker, nothing is evaluated. A timestamp equal to lastTimestamp is still
		// checked, so calling update and then checkAlarms with the same timestamp evaluates the
		// value just stored; only older timestamps are skipped with a warning.
		if (stringChecker == null) {
			return;
		}
		// skip data points older than the last processed one
		if(timestamp >= lastTimestamp)
			stringChecker.checkThreshold(timestamp, 0.0d, lastValue, newPredictionsEvents,
					abnormalityData);
		else
			logger.warn(String.format("Received data point for for property(RID:%d, propID:%s) will be skipped because its timestamp is less than the timestamp of last processed data point (lastTimestamp=%d, currentTimestamp=%d).", 
					this.resourceId, this.getMetric(), this.lastTimestamp, timestamp));
	}

	public void loadAlarmsFromCache(AnalyticsFastLoaderCache cache, Boolean dtEnabled,
			ResourceCache resourceCache) {
		// Expects no checker yet. The new checker is kept only when preloading reports that
		// something applies; otherwise the field stays null.
		assert (stringChecker == null);
		StringPropertyChecker tempStringChecker = new StringPropertyChecker(resourceId,
				getMetricKey());
		if (tempStringChecker.preloadThresholdsAndAlarm(cache, true, resourceCache, true) == true) {
			this.stringChecker = tempStringChecker;
		}
	}

	/**
	 * Same as loading from cache, except that thresholds and alarms are read through the checker's
	 * own database loading.
	 */
	public void loadAlarmsFromDatabase(Boolean dtEnabled, ResourceCache resourceCache) {
		assert (stringChecker == null);
		StringPropertyChecker tempStringChecker = new StringPropertyChecker(resourceId,
				getMetricKey());
		if (tempStringChecker.loadThresholdsAndAlarm(true, resourceCache, true) == true) {
			this.stringChecker = tempStringChecker;
		}
	}

	public void reloadAlarms(AnalyticsFastLoaderCache cache, ResourceCache resourceCache) {
		if (stringChecker == null) {
			stringChecker = new StringPropertyChecker(resourceId, getMetricKey());
		}
		if (stringChecker != null) {
			// If the alarm checkers initialize, the active event is pushed back to the wrappers.
			// Otherwise the checker is kept only if composite checkers initialize, and is dropped
			// to null when neither does.
			if (stringChecker.initializeAlarmCheckers(cache, resourceCache, true) == true) {
				ValueEvent activeEvent = stringChecker.getActiveEvent();

				if (activeEvent != null) {
					stringChecker.setWrapperEvent(activeEvent);
				}
			} else if(stringChecker.initializeCompositeCheckers(cache, resourceCache) == false){
				stringChecker = null;
			}
		}
	}

	@Override
	public boolean getCompositeConditionState(int key, List<MetricViolation> violationList) {
		// With no checker, the condition is reported as not met and an error is logged.
		if(stringChecker == null)
		{
			logger.error("String Checker is null: resource=" + resourceId + " propertyName:" + getMetric() + " key: "+key);
			return false;
		}
		return stringChecker.getCompositeConditionState(key, violationList);
	}

	@Override
	public int getCompositeConditionStateLookup(EvaluationPlanLeaf leaf){
		if(stringChecker == null)
		{
			logger.error("String Checker is null: resource=" + resourceId + " propertyName:" + getMetric() );
			// Returns -1 as the lookup result when there is no checker.
			return -1;
		}
		return stringChecker.getCompositeConditionStateLookup(leaf);
	}

	@Override
	public ValueEvent getAlarm() {
		if (stringChecker != null) {
			return stringChecker.getActiveEvent();
		}
		return null;
	}

	@Override
	public void getActiveKPIAlarms(Collection<ValueEvent> alarms, int eventClass) {
		ValueEvent alarm = null;
		if(stringChecker!=null)
			alarm = stringChecker.getActiveEvent();
		// Only a key performance indicator alarm whose event class matches is added, and then the
		// base class adds its own alarms.
		if(alarm != null && alarm.isKeyPerformanceIndicator() && alarm.getEventClass() == eventClass ){
			alarms.add(alarm);
		}
		super.getActiveKPIAlarms(alarms, eventClass);

	}

	/* (non-Javadoc)
	 * @see com.galvarex.analytics.dataobject.PropertyCache#hasKICondition()
	 */
	@Override
	public boolean hasKICondition() {
		// False whenever there is no checker.
		return (stringChecker != null && stringChecker.hasKICondition());
	}

	/* (non-Javadoc)
	 * @see com.galvarex.analytics.dataobject.PropertyCache#fixSymptomConditions()
	 */
	@Override
	public void fixSymptomConditions(){
		if(stringChecker != null){
			stringChecker.fixSymptomConditions();
		}
	}

	/* (non-Javadoc)
	 * @see com.galvarex.analytics.dataobject.PropertyCache#applyPreviousAlarms(PropertyCache)
	 */
	@Override
	public void applyPreviousAlarms(PropertyCache prevCache) {
		// Assumes prevCache is a StringPropertyCache, since the cast fails otherwise. The previous
		// active event, even a null one, replaces the current checker's event, but wrappers are
		// updated only when that event is non-null.
		StringPropertyCache prevPropertyCache = (StringPropertyCache) prevCache;
		if (prevPropertyCache.stringChecker != null && this.stringChecker != null) {
			ValueEvent prevActiveEvent = prevPropertyCache.stringChecker.getActiveEvent();
			if (prevActiveEvent != null) {
				this.stringChecker.setWrapperEvent(prevActiveEvent);
			}
			this.stringChecker.setActiveEvent(prevActiveEvent);
		}
	}

}
