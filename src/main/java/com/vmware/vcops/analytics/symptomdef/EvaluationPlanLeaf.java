/*
 * Evaluates one symptom condition inside a composite evaluation plan. It finds the condition's
 * lookup id in the evaluation context, picks the resource's property cache or attribute cache by
 * the condition's metric key, and asks that cache for the condition state, passing the violation
 * list along.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.analytics.dataobject.CommonDataCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.common.violation.MetricViolation;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

public class EvaluationPlanLeaf implements IEvaluationPlan, Serializable
{
	private static final long serialVersionUID = -1;
	private static final Logger logger = Logger.getLogger(EvaluationPlanLeaf.class);
	private final SymptomConditionInfo condition;

	/**
	 * The copy shares the same condition object as the source leaf; only the reference is
	 * assigned.
	 */
	public EvaluationPlanLeaf(EvaluationPlanLeaf leaf) {
		this.condition = leaf.condition;
	}
	
	public EvaluationPlanLeaf(SymptomConditionInfo condition) {
		super();
		this.condition = condition;
	}
	
	public SymptomConditionInfo getConditionInfo() {
	    return condition ;
	    
	}
	
	
	@Override
	public boolean evaluate(ResourceCache resourceCache,
			List<MetricViolation> violationList,
			CompositeSymptomConditionInfo.EvaluationContext evaluationContext) 
	{
		// A leaf with no id in this context is treated as not met, and no cache is touched.
		Integer lookupId = evaluationContext.getLookupId(this);
		if (lookupId == null)
			return false;
		
		// The key's property flag decides the source: property keys read the property cache, all
		// other keys read the existing attribute cache for the same key.
		boolean isProperty = condition.getCondition().getKey().isProperty();
		MetricKey metricKey = condition.getCondition().getKey();
		CommonDataCache cache = null;
		
		if (isProperty)
			cache = resourceCache.getPropertyCache(metricKey);
		else
			cache = resourceCache.getExistingAttributeCache(metricKey);
		
		return cache.getCompositeConditionState(lookupId, violationList);
	}

}
