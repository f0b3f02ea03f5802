/*
 * Groups an alert definition with a map from integer to string sets and a set of integers; fields
 * are public and final, but the collections are stored as passed, so they stay mutable.
 */
package com.vmware.vcops.analytics.alertdef;

import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;

import java.util.Map;
import java.util.Set;

public class AlertDefinitionInfo {
    public final Map<Integer, Set<String>> resSymptomMap;
    public final Set<Integer> assignedResIds;
    public final AlertDefinitionData alertDefinition;

    public AlertDefinitionInfo(Map<Integer, Set<String>> resSymptomMap,
            Set<Integer> assignedResIds, AlertDefinitionData alertDefinition) {
        this.resSymptomMap = resSymptomMap;
        this.assignedResIds = assignedResIds;
        this.alertDefinition = alertDefinition;
    }
}
