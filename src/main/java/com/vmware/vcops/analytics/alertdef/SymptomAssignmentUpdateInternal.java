/*
 * Declares internal handlers for symptom definition, alert definition, policy, policy assignment
 * and resource changes, each returning a set of integer IDs, plus a lookup of a resource's TSI
 * identifiers; alert definition and policy handlers receive both old and new states.
 */
package com.vmware.vcops.analytics.alertdef;

import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface SymptomAssignmentUpdateInternal {

    public Set<Integer> processSymptomDefinitionChange(Set<String> sympDefIds);

    public Set<Integer> processAlertDefinitionChange(String alertDefId, AlertDefinitionData oldData, AlertDefinitionData newData);

    public Set<Integer> processPolicyChange(UUID policyId, AlertSymptomAssignmentUtil.ProblemSymptomPolicyInfo policyPrev,
            AlertSymptomAssignmentUtil.ProblemSymptomPolicyInfo policyNew);

    /**
     * The implementation in this document reads only the map's keys and ignores its values.
     */
    public Set<Integer> processPolicyAssignmentChange(Map<Integer, Object> resources);

    public Set<Integer> processResourceEvent(Integer resourceId);

    public Set<TSIIdentifier> getTsiForResourceInternal(Integer resourceId);

}
