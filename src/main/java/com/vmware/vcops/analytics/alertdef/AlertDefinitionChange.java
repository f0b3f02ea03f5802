/*
 * Carries a set of alert definition IDs as a change event and hands them to the partitioned cache,
 * whose handler returns the resulting set of integers.
 */
package com.vmware.vcops.analytics.alertdef;

import java.util.HashSet;
import java.util.Set;

public class AlertDefinitionChange implements ChangeEvent{

    private static final long serialVersionUID = -1067681801933673897L;
    private HashSet<String> alertDefIds;

    public AlertDefinitionChange(Set<String>  alertDefIds){
        // Copies the given set so later changes to the caller's set don't reach this event.
        this.alertDefIds=new HashSet<>(alertDefIds);
    }
    /**
     * @return the alertDefIds
     */
    public HashSet<String> getAlertDefIds() {
        return alertDefIds;
    }
    /**
     * @param alertDefIds the alertDefIds to set
     */
    public void setAlertDefIds(HashSet<String> alertDefIds) {
        this.alertDefIds = alertDefIds;
    }

    public Set<Integer> process(AlertSymptomAssignmentPartitionedCache cache){
        return cache.handleAlertDefinitionChangeEvent(alertDefIds);
    };
}
