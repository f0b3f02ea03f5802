/*
 * Carries a copied set of symptom definition IDs and, when processed, hands it to the given
 * cache's symptom definition change handler, returning that handler's result.
 */
package com.vmware.vcops.analytics.alertdef;

import java.util.HashSet;
import java.util.Set;

/**
 * Change event for a set of symptom definitions, handled by the partitioned symptom assignment cache.
 */
public class SymptomDefinitionChange implements ChangeEvent {
    private static final long serialVersionUID = -2474665390959329301L;
    private HashSet<String> sympDefIds;

    public SymptomDefinitionChange(Set<String> sympDefIds) {
        // Copying here keeps later edits to the caller's set out of the event; a null set makes
        // the HashSet constructor throw NullPointerException.
        this.sympDefIds = new HashSet(sympDefIds);
    }

    public HashSet<String> getSympDefIds() {
        return sympDefIds;
    }

    public void setSympDefIds(HashSet<String> sympDefIds) {
        this.sympDefIds = sympDefIds;
    }

    @Override
    public Set<Integer> process(AlertSymptomAssignmentPartitionedCache alertSymptomAssignmentCache) {
        return alertSymptomAssignmentCache.handleSymptomDefinitionChangeEvent(sympDefIds);
    }
}
