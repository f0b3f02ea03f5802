/*
 * Computes one population result per input, limited to the given resource ids.
 */
package com.vmware.vcops.analytics.alertdef;

import java.util.Collection;
import java.util.List;

public interface ProblemEvaluatorInternal {
	public PopulationResultMap getPopulationResult (Collection<Integer> resourceIds, List<PopulationInput> populationInput);
}
