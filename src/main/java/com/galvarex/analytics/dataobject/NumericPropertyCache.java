/*
 * Keeps the latest numeric value of one property of one resource, plus an optional
 * HardThresholdManager that checks the value against thresholds and holds its active alarm.
 * Updates arrive as strings or doubles, set lastValue and lastTimestamp, and set bit 4 of
 * gemFireDeltaStatusFlag so that toDelta sends the value. toDelta and fromDelta must write and
 * read the same sections in the same order for Geode delta propagation. Checkers are created by
 * the load and reload methods and used by checkAlarms and the composite-condition lookups. For a
 * fixed set of limit metrics on one adapter kind, -1 and the string Unlimited are converted into
 * each other.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.his.HisPropertiesResult;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.util.HVMUtils;
import com.vmware.vcops.analytics.symptomdef.EvaluationPlanLeaf;
import com.vmware.vcops.common.violation.MetricViolation;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.apache.geode.DataSerializer;
import org.apache.geode.Delta;
import org.apache.geode.InvalidDeltaException;
import org.apache.log4j.Logger;

/**
 * This class keeps the numeric property info for one property instantiated under one Resource
 * 
 */
public class NumericPropertyCache extends PropertyCache implements Delta
{

	private static final long	serialVersionUID	= -6943543314963908833L;

	private static final transient Logger	logger	= Logger.getLogger(NumericPropertyCache.class);
	
	/**
	 * Null means no value yet, or an update that carried none; update writes it and getLastValue
	 * reads it under this lock.
	 */
	private Double lastValue = null;
	
	// limited CPU and Memories attribute may return -1 and should be mapped to string 'Unlimited'
	public static final String UNLIMITED = "Unlimited";
	
	/**
	 * Limit metrics whose -1 value maps to UNLIMITED; filled once by the static block and shared
	 * by all instances.
	 */
	public static Set<MetricKey> limitedMetrics = new HashSet<MetricKey>();
	
	static
	{
		limitedMetrics.add(MetricKeyReferences.getMetricKey("cpu|effective_limit"));
		limitedMetrics.add(MetricKeyReferences.getMetricKey("cpu|limit"));
		limitedMetrics.add(MetricKeyReferences.getMetricKey("mem|effective_limit"));
		limitedMetrics.add(MetricKeyReferences.getMetricKey("mem|limit"));
		// Host System limit
		limitedMetrics.add(MetricKeyReferences.getMetricKey("mem|host_limit"));
	}
	
	
	/**
	 * Null when no threshold or composite conditions exist for this property; the alarm methods
	 * then return early or return defaults.
	 */
	protected HardThresholdManager numericChecker;

	public NumericPropertyCache(int resourceId, MetricKey metricKey)
	{
		super(resourceId, metricKey);
		lastValue = null;
		numericChecker = null;
	}

	@Override
	public void toDelta(DataOutput out) throws IOException
	{
		super.toDelta(out);
		// Value section, written only when update has set bit 4; a boolean presence flag comes
		// before the double so that a null value can be sent.
		if ((gemFireDeltaStatusFlag & 4) > 0)
		{
			if (lastValue == null)
			{
				out.writeBoolean(false);
			}
			else
			{
				out.writeBoolean(true);
				DataSerializer.writeDouble(lastValue, out);
			}
		}
		
		// The checker section always writes a boolean; the checker itself is sent only when
		// modified, and its modified flag is reset before it is written.
		if (numericChecker != null && numericChecker.isModified())
		{
			out.writeBoolean(true);
			numericChecker.setModified(false);
			DataSerializer.writeObject(numericChecker, out);
		}
		else
		{
			out.writeBoolean(false);
		}
	}

	@Override
	public void fromDelta(DataInput in, int status) throws IOException, InvalidDeltaException
	{
		super.fromDelta(in, status);
		
		try
		{
			// Reads in the order toDelta writes: the value section only when status has bit 4,
			// then the checker flag.
			if ((status & 4) > 0)
			{
				boolean valid = in.readBoolean();
				// When the sender had no value, the local lastValue is cleared.
				if (valid)
				{
					lastValue = DataSerializer.readDouble(in);
				}
				else
				{
					lastValue = null;
				}
			}
			
			// A false flag leaves the local checker as it is; a delta never clears it.
			boolean valid = in.readBoolean();
			if (valid)
			{
				numericChecker = (HardThresholdManager) DataSerializer.readObject(in);
				// Each received checker gets its symptom conditions fixed up, as
				// fixSymptomConditions does for the local one.
				numericChecker.fixSymptomConditions();
			}
		}
		catch (ClassNotFoundException e)
		{
			// A missing class is only logged; a value read earlier in this call stays applied.
			logger.error("fromDelta failed with ClassNotFoundException: " + e.getMessage(), e);
		}
	}
	
	@Override
	public boolean hasDelta()
	{
		// A delta exists when the superclass reports a change or the checker is modified.
		boolean mgrs = false;
		mgrs |= numericChecker == null ? false : numericChecker.isModified();		
		
		// meld in superclass's members too
		return super.isModified() || mgrs;
	}

	@Override
	public Double getLastValue()
	{
		synchronized (this)
		{
			// In historic view mode the value is fetched from history for the current instant
			// instead of lastValue; any exception, for example from an empty result list, is
			// logged and gives null.
			if(HVMUtils.isHistoricViewModeEnabled) {
				Double returnValue = null;
				try {
					String resourceUuid = AnalyticsEngine.getResourceDataCachingService().getIdByIntegerId(this.resourceId).getUUID();
					HashSet<String> metricKeys = new HashSet<>();
					metricKeys.add(this.getMetricKey().toString());
					Date currentDate = new Date();
					HisPropertiesResult result = AnalyticsMain.analytics.getDataServiceContainer().getHisShardClient().retrieveHistoricalResourceProperties(resourceUuid, metricKeys, null, currentDate, currentDate);
					List<HisPropertiesResult.PropertyPeriod> lists = (List) result.getProperties().get(this.getMetricKey().toString());
					// Uses the first period returned for the metric key.
					returnValue = new Double (lists.get(0).getValue());
				} catch (Exception e) {
					logger.info("Cannot get last value for resource " + this.resourceId + " and metricKey " + this.getMetricKey().toString() + " " + e.getLocalizedMessage(), e);
				}
				return returnValue;
			} else {
				return lastValue;
			}
		}
	}

	@Override
	public String getLastStrValue()
	{
		// Only an exact -1 on a limit metric whose resource passes the adapter kind check becomes
		// UNLIMITED; every other case returns null.
		if (lastValue != null && lastValue == -1 && limitedMetrics.contains(getMetricKey()) && verifyVMAdapterKindForLimitedMetrics())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("last value  for propertyName: " + getMetric() + " of resourceId:" + resourceId + " is -1 and baing mapped to " + UNLIMITED);
			}
			return UNLIMITED;			
		}
		return null;
	}

	@Override
	public void update(long timestamp, String stringValue)
	{
		Double value = null;
		try
		{
			// A null string leaves value null, which the double overload stores, clearing
			// lastValue.
			if (stringValue != null)
			{
				value = Double.parseDouble(stringValue);
			}
		}
		catch (NumberFormatException e)
		{
			// need to handle unlimited metric value
			if (UNLIMITED.equals(stringValue) && limitedMetrics.contains(getMetricKey()) && verifyVMAdapterKindForLimitedMetrics())
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("last value  for propertyName: " + getMetric() + " of resourceId:" + resourceId + " is -1");
				}
				value = -1D;
			}
			else
			{
				// No expectations to get non numeric value for numeric property cache, 
				logger.error("Numeric property cache works with double values. unable to convert strValue: " + stringValue + " , propertyName: " + getMetric()
						+ " of resourceId:" + resourceId + ". So last value is not changed, lastValue:" + lastValue);
				return;
			}
			
		}
		update(timestamp, value);
	}
	public void update(long timestamp, Double doubleValue)
	{

		synchronized (this)
		{
			lastTimestamp = timestamp;
			lastValue = doubleValue;
			// Marks the value so the next toDelta includes it.
			gemFireDeltaStatusFlag |= 4;
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Updated property " + getMetric() + " of Resource " + resourceId + ", timestamp=" + timestamp + ", dvalue=" + doubleValue);
		}
	}
	
	/**
	 * Checks that the resource belongs to the VMWARE adapter kind, so that limited metric values
	 * are mapped to "Unlimited" only for that adapter kind.
	 * @return true if the resource's adapter kind is VMWARE
	 */
	private boolean verifyVMAdapterKindForLimitedMetrics()
	{
		IResourceDataCachingService cache =  AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService();
		
		ResourceKey keyInCache = cache.getResourceKeyByIntegerId(resourceId);
		// A resource missing from the persistence cache is logged and counts as not matching, so
		// no Unlimited mapping happens.
		if (keyInCache == null)
		{
			logger.error("Unable to find ResourceKey for resourceId:" + resourceId + " in persistence cache");
			return false;
		}
		if ("VMWARE".equals(keyInCache.getAdapterKind()))
		{
			return true;
		}
		return false;
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkAlarms(long timestamp, PredictionsEventInfo newPredictionsEvents, ObservationList abnormalityData) throws Exception
	{
		//  if no KI conditions, then no further processing is needed
		if ( numericChecker == null )
			return;

		//  if the data point arrived out of order, don't check for alarms
		
		if ( timestamp >= lastTimestamp )
		{
			// Equal timestamps still pass, so a check right after an update with the same
			// timestamp runs; with no value, the check is skipped.
			if (lastValue == null)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Last value for property was null, so check threshold not called for property:" + getMetricKey() + " of resourceId:" + resourceId);
				}

				return;
			}

			numericChecker.checkThreshold(timestamp, lastValue, null, newPredictionsEvents, abnormalityData);
		}
		else
		{
			// Example: lastTimestamp=1000 and timestamp=999 logs this warning and skips the check,
			// while 1000 or later is checked.
			logger.warn(String.format("Received data point for property(RID:%d, propID:%s) will be skipped because its timestamp is less than the timestamp of last processed data point (lastTimestamp=%d, currentTimestamp=%d).", resourceId, getMetricKey(), lastTimestamp, timestamp));
		}
	}

	@Override
	public void loadAlarmsFromCache(AnalyticsFastLoaderCache cache, Boolean dtEnabled, ResourceCache resourceCache)
	{
		//  need to instatiate and initialize alarm checkers
		assert (numericChecker == null);
		// The checker is kept only if preloading finds thresholds or alarms; otherwise
		// numericChecker stays null. The assert runs only when assertions are enabled.
		HardThresholdManager tempNumericChecker = new HardThresholdManager(resourceId, CommonConstants.invalidAttrKeyId, 
				getMetricKey(), 14);
		if (tempNumericChecker.preloadThresholdsAndAlarm(cache, true, resourceCache, true))
			numericChecker = tempNumericChecker;

		//  no alarms for this property
	}

	@Override
	public void loadAlarmsFromDatabase(Boolean dtEnabled, ResourceCache resourceCache)
	{
		assert (numericChecker == null);
		HardThresholdManager tempNumericChecker = new HardThresholdManager(resourceId, CommonConstants.invalidAttrKeyId, 
				getMetricKey(), 14);
		// Same as loadAlarmsFromCache, but it loads thresholds from the database instead of the
		// fast-loader cache.
		if (tempNumericChecker.loadThresholdsAndAlarm(true, resourceCache, true))
			numericChecker = tempNumericChecker;
	}

	@Override
	public void reloadAlarms(AnalyticsFastLoaderCache cache, ResourceCache resourceCache)
	{
		// Unlike the load methods, reload reuses an existing checker and creates one only when
		// none exists.
		if (numericChecker == null)
		{
			numericChecker = new HardThresholdManager(resourceId, CommonConstants.invalidAttrKeyId, 
					getMetricKey(), 14);
		}
		
		if (numericChecker != null)
		{
			// With alarm checkers, an already active event becomes the wrapper event; without them
			// the checker is kept only if composite checkers initialize, otherwise it is set back
			// to null.
			if (numericChecker.initializeAlarmCheckers(cache, resourceCache, true))
			{
				// make sure symptom event is ready to become active
				ValueEvent activeEvent = numericChecker.getActiveEvent();
				if (activeEvent != null)
				{
					numericChecker.setWrapperEvent(activeEvent);
				}
			}
			else
			{
				// without alarm or composite checkers there is nothing to keep
				if (!numericChecker.initializeCompositeCheckers(cache, resourceCache))
					numericChecker = null;
			}
		}
	}

	@Override
	public boolean getCompositeConditionState(int key, List<MetricViolation> violationList)
	{
		if (numericChecker != null)
		{
			return numericChecker.getCompositeConditionState(key, violationList);
		}
		// A missing checker is logged and reported as a false condition; the lookup below returns
		// -1 in that case.
		logger.error("Numeric Checker is null: resource=" + resourceId + " propertyName:" + getMetric() + " key: "  + key);
		return false;
	}

	@Override
	public int getCompositeConditionStateLookup(EvaluationPlanLeaf leaf)
	{
		if (numericChecker != null)
		{
			return numericChecker.getCompositeConditionStateLookup(leaf);
		}
		logger.error("Numeric Checker is null: resource=" + resourceId + " attributeName:" + getMetric());
		return -1;		
	}

	@Override
	public ValueEvent getAlarm()
	{
		if (numericChecker != null)
		{
			return numericChecker.getActiveEvent();
		}
		return null;
	}

	@Override
	public void getActiveKPIAlarms(Collection<ValueEvent> alarms, int eventClass)
	{
		ValueEvent alarm = null;
		if (numericChecker != null)
		{
			alarm = numericChecker.getActiveEvent();
		}

		// Adds only an event that is a KPI and of the requested class, then lets the superclass
		// add its own.
		if (alarm != null && alarm.isKeyPerformanceIndicator() && alarm.getEventClass() == eventClass)
		{
			alarms.add(alarm);
		}

		// property alarms for now do not have descendants
		super.getActiveKPIAlarms(alarms, eventClass);
	}

	@Override
	public boolean hasKICondition()
	{
		return (numericChecker != null && numericChecker.hasKICondition());
	}

	@Override
	public void fixSymptomConditions()
	{
		if (numericChecker != null)
		{
			numericChecker.fixSymptomConditions();
		}
	}

	public void fromDelta(DataInput in) throws IOException, InvalidDeltaException
	{
		// The single-argument fromDelta is unsupported; deltas are applied through the overload
		// that takes a status.
		throw new NotImplementedException("default from delta not implemented");
	}

	@Override
	public void applyPreviousAlarms(PropertyCache prevCache)
	{
		// The cast throws ClassCastException unless prevCache is also a NumericPropertyCache.
		NumericPropertyCache prevPropertyCache = (NumericPropertyCache) prevCache;

		// Nothing is carried over when either cache lacks a checker.
		if (prevPropertyCache.numericChecker == null)
			return;

		if (numericChecker == null)
			return;
		
		ValueEvent prevActiveEvent = prevPropertyCache.numericChecker.getActiveEvent();
		if (numericChecker != null)
		{
			if (prevActiveEvent != null)
					numericChecker.setWrapperEvent(prevActiveEvent);
			// The previous active event, null included, replaces this checker's active event.
			numericChecker.setActiveEvent(prevActiveEvent);
		}
	}
}
