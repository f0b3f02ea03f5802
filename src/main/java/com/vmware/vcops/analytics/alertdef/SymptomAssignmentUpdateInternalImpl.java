/*
 * Forwards each symptom-assignment change to the singleton partitioned cache, fetched again on
 * every call, and returns that cache's integer set unchanged; TSI lookups go instead to the
 * singleton population symptom TSI cache. A null resource map or resource ID short-circuits to an
 * empty set, while the definition and policy methods pass their arguments through without checks.
 */
package com.vmware.vcops.analytics.alertdef;

import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SymptomAssignmentUpdateInternalImpl implements SymptomAssignmentUpdateInternal {

    @Override
    public Set<Integer> processSymptomDefinitionChange(Set<String> sympDefIds) {
        return AlertSymptomAssignmentPartitionedCache.getInstance().processSymptomDefinitionChange(sympDefIds);
    }

    @Override
    public Set<Integer> processAlertDefinitionChange(String alertDefId, AlertDefinitionData alertDefOld, AlertDefinitionData alertDefNew) {
        return AlertSymptomAssignmentPartitionedCache.getInstance().processAlertDefinitionChange(alertDefId, alertDefOld, alertDefNew);
    }

    @Override
    public Set<Integer> processPolicyChange(UUID policyId, AlertSymptomAssignmentUtil.ProblemSymptomPolicyInfo policyPrev,
            AlertSymptomAssignmentUtil.ProblemSymptomPolicyInfo policyNew) {
        return AlertSymptomAssignmentPartitionedCache.getInstance().processPolicyChange(policyId, policyPrev, policyNew);
    }

    @Override
    public Set<Integer> processPolicyAssignmentChange(Map<Integer, Object> resources) {
        // Only the map's keys reach the cache. A null map returns Collections.emptySet(), which is
        // immutable, so callers must not add to the result.
        if (null != resources) {
            return AlertSymptomAssignmentPartitionedCache.getInstance().processPolicyAssignmentChange(resources.keySet());
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    public Set<Integer> processResourceEvent(Integer resId) {
        // A null ID returns the immutable empty set without touching the cache.
        if (null != resId) {
            return AlertSymptomAssignmentPartitionedCache.getInstance().processResourceEvent(resId);
        } else {
            return Collections.emptySet();

        }
    }

    @Override
    public Set<TSIIdentifier> getTsiForResourceInternal(Integer resId) {
        if (null != resId) {
            return PopulationSymptomTSICache.getInstance().getTsiForResourceInternal(resId);
        } else {
            return Collections.emptySet();
        }
    }
}
