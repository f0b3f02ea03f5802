/*
 * Read-only accessors for a problem symptom: severity, start time, alert info, trigger state,
 * metric key and resource id.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;

public interface IProblemSymptomInfo {

	int getSymptomSeverity();
	long getStartTime();
	String getAlertInfo();
	boolean isTriggered();
	MetricKey getMetricKey();
	int getResourceId();

}
