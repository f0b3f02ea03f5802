package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;

import java.io.Serializable;

/**
 * Definition for a single computed metric. 
 */
public class ComputedMetricDef implements Serializable {

	private static final long serialVersionUID = 4403113040957870784L;

	/**
	 * ComputedMetric copies metricKey and expression straight from these fields. name only appears
	 * in toString.
	 */
	public final MetricKey metricKey; 	// key to create new computed metric
	public final String expression;  	// expression passed
	public final String name;			// for information only
	
	public ComputedMetricDef(MetricKey metricKey, String expression) {
		// A null name prints as "name=null".
		this(metricKey, expression, null);
	}

	public ComputedMetricDef(MetricKey metricKey, String expression, String name) {
		this.metricKey = metricKey;
		this.expression = expression;
		this.name = name;
	}

	public String toString() {
		return "metricKey=" + metricKey + ", name=" + name + ", expr=" + expression;
	}
}
