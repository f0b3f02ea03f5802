/*
 * Immutable record tying an integer metric id to its metric key and the most recent time-value
 * read for that attribute; nothing changes after construction.
 */
package com.galvarex.alive.dbaccess.loaderdata;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.model.common.result.ResourceAttributeLastValueResult;

/**
 * Data object class represents a single entry in the attribute table.
 *
 */
public class LoaderMetricData {

	private final Integer metricId;
	private final MetricKey metricKey;
	private final ResourceAttributeLastValueResult.TimeValue timeValue;
	
	public LoaderMetricData(Integer metricId, MetricKey metricKey, ResourceAttributeLastValueResult.TimeValue timeValue) {
		super();
		// These checks run only when JVM assertions are enabled; timeValue is not checked and may
		// be null.
		assert metricId != null;
    	assert metricKey != null;
		this.metricId = metricId;
		this.metricKey = metricKey; 
		this.timeValue = timeValue;
	}

	public Integer getMetricId() {
		return metricId;
	}

	/**
	 * Derived from the metric key on each call rather than stored separately.
	 */
	public String getAttributeKind() {
		return metricKey.getAttribute();
	}

	public MetricKey getMetricKey() {
		return metricKey;
	}
	
	public ResourceAttributeLastValueResult.TimeValue getTimeValue() {
		return timeValue;
	}
}
