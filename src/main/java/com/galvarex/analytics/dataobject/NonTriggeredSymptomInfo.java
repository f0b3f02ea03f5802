/*
 * Value object for a symptom definition that was evaluated on one resource and metric but did not
 * trigger, exposed through IProblemSymptomInfo with a fixed info-level severity. Both the
 * constructor and deserialization pass the metric key through MetricKeyReferences.getMetricKey.
 * Equality and hashing use only the metric key, symptom definition id and resource id, so the
 * settable start time does not affect identity.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * NonTriggeredSymptomInfo is used to store information about a symptom
 * that was evaluated but not triggered, as opposed to triggered symptoms.
 * 
 */
public class NonTriggeredSymptomInfo implements IProblemSymptomInfo, Serializable
{

	private static final long	serialVersionUID	= 1L;
	/**
	 * Same info criticality level for every instance; reported by getSymptomSeverity and
	 * getAlertInfo.
	 */
	private final int			eventSeverity		= EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO.getLevel();
	private final String		symptomDefId;
	private long				timeStamp;
	private MetricKey			metricKey;
	private final int			resourceId;

	public NonTriggeredSymptomInfo(String _symptomDefId, long timestamp, MetricKey _metricKey, int resourceId)
	{
		symptomDefId = _symptomDefId;
		this.timeStamp = timestamp;
		//resolve metric key
		metricKey = MetricKeyReferences.getMetricKey(_metricKey);
		this.resourceId = resourceId;
	}

	/**
	 * Java serialization hook: after the default field restore, the key is resolved again through
	 * MetricKeyReferences, as the constructor does.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		//resolve metric key
		this.metricKey = MetricKeyReferences.getMetricKey(this.metricKey);
	}

	@Override
	public int getSymptomSeverity()
	{
		return eventSeverity;
	}

	/**
	 * @return the symptomDefId
	 */
	public String getSymptomDefId()
	{
		return symptomDefId;
	}

	@Override
	public boolean isTriggered()
	{
		// Always false for this type, which is how callers tell it apart from triggered symptom
		// infos.
		return false;
	}

	@Override
	public long getStartTime()
	{
		return timeStamp;
	}
	
	/**
	 * Changing the timestamp leaves equals and hashCode unchanged, so an instance can be updated
	 * while it sits in a hash-based collection.
	 */
	public void setStartTime(long ts)
	{
		this.timeStamp = ts;
	}

	@Override
	public MetricKey getMetricKey()
	{
		return metricKey;
	}
	
	@Override
	public String getAlertInfo()
	{
		return "(SyptomDefId: " + symptomDefId + " with Severity: " + eventSeverity + " not triggered on metric: " + metricKey
				+ " at timestamp: " + timeStamp + ")";
	}


	@Override
	public int getResourceId()
	{
		return resourceId;
	}

	@Override
	public int hashCode()
	{
		// Built from the same three fields equals compares, keeping the hashCode contract;
		// timeStamp and severity are left out.
		return new HashCodeBuilder(31, 41).append(metricKey).append(symptomDefId).append(resourceId).toHashCode();
	}
	
	@Override
	public String toString()
	{
		return "NonTriggeredSymptomInfo [" + getAlertInfo() + "]";
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		
		// instanceof also rejects null and accepts subclasses.
		if (!(obj instanceof NonTriggeredSymptomInfo))
			return false;
		
		NonTriggeredSymptomInfo o = (NonTriggeredSymptomInfo) obj;
		return new EqualsBuilder().append(metricKey, o.metricKey).append(symptomDefId, o.symptomDefId).append(resourceId, o.resourceId).isEquals();
	}

}
