/*
 * Change event listing resources whose effective policy assignment changed; processing delegates
 * to the cache's policy-assignment handler.
 */
package com.vmware.vcops.analytics.alertdef;

import java.util.HashSet;
import java.util.Set;

public class PolicyAssignmentChange implements ChangeEvent {
    private static final long serialVersionUID = -2488374080450494224L;
    private HashSet<Integer> resourceIds;

    public PolicyAssignmentChange(Set<Integer> resourceIds) {
        // Copies into a HashSet, which is Serializable and detached from the caller's set; a null
        // argument throws NullPointerException.
        this.resourceIds = new HashSet<Integer>(resourceIds);
    }

    public HashSet<Integer> getResourceIds() {
        return resourceIds;
    }

    public void setResourceIds(HashSet<Integer> resourceIds) {
        // Stores the given set as-is, without copying.
        this.resourceIds = resourceIds;
    }

    @Override
    public Set<Integer> process(AlertSymptomAssignmentPartitionedCache cache) {
        return cache.handlePolicyAssignmentChangeEvent(this.resourceIds);
    }

}
