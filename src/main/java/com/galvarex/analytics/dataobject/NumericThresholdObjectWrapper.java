package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;

import java.io.Serializable;

/**
 * Class wraps threshold objects used for computing alarms for numeric data. 
 * Generates alarms from checking for violations and applying wait and cancel cycles.
 * 
 */
public abstract class NumericThresholdObjectWrapper extends ThresholdObjectWrapper implements Serializable
{
	private static final long	serialVersionUID	= -3221896126205122346L;

	
	public NumericThresholdObjectWrapper(SymptomConditionInfo	conditionInfo, boolean isKpi)
	{
		super(conditionInfo, isKpi);
	}

	/**
	 * The violation is computed first, and the cycle step decides whether it becomes an event. The
	 * value is passed as text, for example 5 becomes "5.0".
	 */
	public ValueEvent check(int resourceId, int attributeId, MetricKey metricKey, long timestamp, double value, String strObservation,
			ObservationList abnormalityDataList)
	{
		// check for violation without checking for resetting the violation, in case we need to execute some waitcycles
		ValueEvent newEvent = checkForViolation(timestamp, value, attributeId, metricKey);
		return checkWaitAndCancelCycles(resourceId, timestamp, Double.toString(value), strObservation, abnormalityDataList, newEvent);
	}	
	
	protected abstract ValueEvent checkForViolation(long timestamp, double value, int attributeId, MetricKey metricKey);
}
