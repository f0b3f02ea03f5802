/*
 * Evaluates a composite symptom, whose evaluation plan combines several leaf conditions, against a
 * resource's cached metric and property data. Each leaf needs a lookup id from its metric or
 * property cache. These ids are kept in a per-wrapper evaluation context and filled in lazily, so
 * leaves whose cache does not exist yet are retried on the next updateLookups. check runs the plan
 * and passes any resulting event to the inherited wait and cancel cycle handling, while the
 * counter and cycle hooks here do nothing.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.vmware.vcops.analytics.symptomdef.CompositeSymptomConditionInfo;
import com.vmware.vcops.analytics.symptomdef.EvaluationPlanLeaf;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;
import com.vmware.vcops.common.violation.MetricViolation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class CompositeObjectWrapper extends ThresholdObjectWrapper {
	private static final Logger logger = Logger.getLogger(CompositeObjectWrapper.class.getName());

	/**
	 * Maps each leaf to its lookup id. Entries are only ever added here, so a leaf that has been
	 * resolved once is skipped afterwards.
	 */
	private CompositeSymptomConditionInfo.EvaluationContext evaluationContext = new CompositeSymptomConditionInfo.EvaluationContext();

	public CompositeObjectWrapper(CompositeSymptomConditionInfo compositeCondition, ResourceCache resourceCache,
			boolean isKpi) {
		super(compositeCondition, isKpi);
		setLookupsInLeafs(resourceCache);
	}

	public void updateLookups(ResourceCache resourceCache) {
		setLookupsInLeafs(resourceCache);
		return;
	}

	/**
	 * Synchronized so that concurrent updateLookups calls do not fill the evaluation context at
	 * the same time. Property leaves use the property cache and all other leaves use an existing
	 * attribute cache. A missing cache or a lookup of -1 leaves the leaf unresolved until a later
	 * call.
	 */
	private synchronized void setLookupsInLeafs(ResourceCache resourceCache) {
		SymptomConditionInfo info = getConditionInfo();
		if (info == null) {
			return;
		}
		assert info instanceof CompositeSymptomConditionInfo;
		CompositeSymptomConditionInfo compositeConditionInfo = (CompositeSymptomConditionInfo) info;
		Collection<EvaluationPlanLeaf> leafConditions = compositeConditionInfo.getAllLeafConditions();
		for (EvaluationPlanLeaf leaf : leafConditions) {
			if (evaluationContext.getLookupId(leaf) != null) {
				continue;
			}
			// get the lookupId from the property or metric cache
			CommonDataCache cache;
			boolean isProperty = leaf.getConditionInfo().getCondition().getKey().isProperty();
			MetricKey metricKey = leaf.getConditionInfo().getCondition().getKey();
			if (isProperty) {
				cache = resourceCache.getPropertyCache(metricKey);
			} else {
				cache = resourceCache.getExistingAttributeCache(metricKey);
			}
			if (cache == null) {
				logger.debug("cache not created for metric yet");
				continue;
			}
			int lookup = cache.getCompositeConditionStateLookup(leaf);
			if (lookup == -1) {
				continue;
			}
			evaluationContext.setLookupId(leaf, lookup);
		}
	}

	public CompositeSymptomConditionInfo getCompositeConditionInfo() {
		SymptomConditionInfo info = getConditionInfo();
		assert info instanceof CompositeSymptomConditionInfo;
		return (CompositeSymptomConditionInfo) info;
	}

	public ValueEvent check(ResourceCache resourceCache, int resourceId, long timestamp) {
		ValueEvent newEvent = checkForStateViolation(resourceCache, timestamp);
		return checkWaitAndCancelCycles(resourceId, timestamp, "", null, null, newEvent);
	}

	/**
	 * Returns null when the plan is not satisfied or when no event is built. Otherwise the event
	 * carries every leaf violation the plan collected, attached as multiple violations.
	 */
	private ValueEvent checkForStateViolation(ResourceCache resourceCache, long timestamp) {
		SymptomConditionInfo conditionInfo = getConditionInfo();
		List<MetricViolation> violationList = new ArrayList<>();
		ValueEvent event;
		assert conditionInfo instanceof CompositeSymptomConditionInfo;
		CompositeSymptomConditionInfo compositeConditionInfo = (CompositeSymptomConditionInfo) conditionInfo;
		boolean result = compositeConditionInfo.getEvaluationPlan().evaluate(resourceCache, violationList, evaluationContext);
		if (!result) {
			return null;
		}
		event = buildOrUpdateViolationEvent(0, 0);
		if (event == null) {
			return null;
		}
		assert !violationList.isEmpty();
		event.setMultipleViolation(violationList);
		return event;
	}

	@Override
	protected void onOutbound() {
	}

	@Override
	protected void onCancel(ValueEvent event, long timestamp, ObservationList abnormalityData) {
	}

	/**
	 * Both cycle checks return false and every counter hook is empty, so this wrapper keeps no
	 * cycle counters of its own.
	 */
	@Override
	public boolean checkWaitCycle(int wc, long currentTs, int resourceId) {
		return false;
	}

	@Override
	public boolean checkCancelCyle(int cc, long currentTs, int resourceId) {
		return false;
	}

	@Override
	public void incrementViolationCounter(long timestamp) {
	}

	@Override
	public void incrementInboundCounter(long timestamp) {
	}

	@Override
	public void resetCounters() {
	}

	@Override
	public String printViolationCounters() {
		return null;
	}

	@Override
	protected void onInbound() {
	}
}
