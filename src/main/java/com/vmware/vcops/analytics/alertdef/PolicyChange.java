/*
 * Change event listing policy ids whose content changed; processing delegates to the cache's
 * policy-change handler.
 */
package com.vmware.vcops.analytics.alertdef;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PolicyChange implements ChangeEvent {
    private static final long serialVersionUID = -8162501774246671316L;
    private HashSet<UUID> policyIds;

    public PolicyChange(Set<UUID> policyIds) {
        // Copies into a HashSet, which is Serializable and detached from the caller; a null
        // argument throws NullPointerException.
        this.policyIds = new HashSet<UUID>(policyIds);
    }

    public HashSet<UUID> getPolicyIds() {
        return policyIds;
    }

    public void setPolicyIds(HashSet<UUID> policyIds) {
        this.policyIds = policyIds;
    }

    @Override
    public Set<Integer> process(AlertSymptomAssignmentPartitionedCache cache) {
        return cache.handlePolicyChangeEvent(this.policyIds);
    }

}
