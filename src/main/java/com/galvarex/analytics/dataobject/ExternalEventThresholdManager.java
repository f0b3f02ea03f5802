/*
 * A MetricThresholdManager that does no threshold work. Threshold checks and wrapper-event calls
 * do nothing, both KI queries answer false, and it lists no symptom definition IDs. The two
 * composite-state methods and the two threshold load methods throw NotImplementedException, so
 * callers must not reach them for this type.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.vmware.vcops.analytics.symptomdef.EvaluationPlanLeaf;
import com.vmware.vcops.common.violation.MetricViolation;
import com.vmware.vcops.common.violation.Violation;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;

public class ExternalEventThresholdManager extends MetricThresholdManager implements Serializable {

	private static final long serialVersionUID = 4253554505265227121L;

	/**
	 * Protected, so only this package or subclasses can create instances; the IDs and key pass
	 * unchanged to the superclass.
	 */
	protected ExternalEventThresholdManager(int resourceId, int attributeId, MetricKey metricKey) {
        super(resourceId, attributeId, metricKey);
    }

    @Override
    public void checkThreshold(long timestamp, double value, String strValue, PredictionsEventInfo newPredictionsEvents, ObservationList abnormalityData) throws Exception {
    	//no op;
    	return;
    }

    @Override
    public void checkThresholdWhileLoad(long timestamp, Violation violation) throws Exception {
    	// no op
    	return;
    }

	/**
	 * Reports alarm checker setup as succeeded although nothing is set up, while
	 * initializeCompositeCheckers reports false.
	 */
	@Override
	public boolean initializeAlarmCheckers(AnalyticsFastLoaderCache cache, ResourceCache resourceCache, boolean isProperty) throws Exception {
		//no op
		return true;
	}

	@Override
	public boolean hasKICondition() {
		return false;
	}

	@Override
	public void setWrapperEvent(ValueEvent event) {
		//no op
	}

	@Override
	public void resetWrapperEvents() {
		//no op
	}

	@Override
	public boolean hasKIConditionBySubClass(Integer subtype) {
		return false;
	}

	@Override
	public boolean initializeCompositeCheckers(AnalyticsFastLoaderCache cache, ResourceCache resourceCache) {
		//no op
		return false;
	}

	/**
	 * Composite state queries have no answer here and fail at once with NotImplementedException.
	 */
	@Override
	public boolean getCompositeConditionState(int key, List<MetricViolation> metricAlarmViolationList) {
		throw new NotImplementedException("getCompositeConditionState not implemented for ExternalEventThresholdManager");
	}

	@Override
	public int getCompositeConditionStateLookup(EvaluationPlanLeaf leaf) {
		throw new NotImplementedException("getCompositeConditionStateLookup not implemented for ExternalEventThresholdManager");
	}

	/**
	 * Threshold loading also throws, and the preloading method below does the same.
	 */
	@Override
	public boolean loadThresholdsAndAlarm(Boolean dtEnabled, ResourceCache resourceCache, boolean isProperty) {
		throw new NotImplementedException("loadThresholdsAndAlarm not implemented for ExternalEventThresholdManager");
	}

	@Override
	public boolean preloadThresholdsAndAlarm(AnalyticsFastLoaderCache cache, Boolean dtEnabled, ResourceCache resourceCache, boolean isProperty) {
		throw new NotImplementedException("preloadThresholdsAndAlarm not implemented for ExternalEventThresholdManager");
	}

    /**
     * Returns the immutable empty set, so callers cannot add IDs to it.
     */
    @Override
    Set<String> getAllSymptomDefIds() {
        return Collections.emptySet();
    }

}
