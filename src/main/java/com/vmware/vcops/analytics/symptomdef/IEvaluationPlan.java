/*
 * Contract for a node in a condition evaluation plan: given a resource's caches and an evaluation
 * context, report whether the condition holds.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.common.violation.MetricViolation;

import java.util.List;

public interface IEvaluationPlan
{
	/*
	 * Evaluate the condition and return its state.
	 */
	boolean evaluate(ResourceCache resourceCache,
						List<MetricViolation> violationList,
						CompositeSymptomConditionInfo.EvaluationContext evaluationContext);
}
