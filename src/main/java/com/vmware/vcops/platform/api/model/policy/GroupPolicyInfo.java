/*
 * The winning policy of one group and its priority value. The group is fixed, while the policy and
 * priority change through the setters. Two infos are equal when group, policy and priority all
 * match. The hash uses only group and policy, and every non-null field must be set before either
 * method is called.
 */
package com.vmware.vcops.platform.api.model.policy;

import java.io.Serializable;
import java.util.UUID;

/** The policy that wins a group: of those assigned to it, the one with the lowest priority value. */
public class GroupPolicyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID groupId;
    private UUID policyId;
    private long priority;

    public GroupPolicyInfo(UUID groupId, UUID policyId, long priority) {
        this.groupId = groupId;
        this.policyId = policyId;
        this.priority = priority;
    }

    public UUID getPolicyId() {
        return policyId;
    }

    public void setPolicyId(UUID policyId) {
        this.policyId = policyId;
    }

    public long getPriority() {
        return priority;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GroupPolicyInfo)) {
            return false;
        }
        GroupPolicyInfo other = (GroupPolicyInfo) obj;
        // The group and policy ids are dereferenced, so a null id in this object throws
        // NullPointerException.
        return groupId.equals(other.groupId) && policyId.equals(other.policyId) && priority == other.priority;
    }

    @Override
    public int hashCode() {
        // Priority is left out of the hash. This stays consistent with equals, because equal infos
        // share group and policy. If the policy is changed while the info sits in a hash set, the
        // set can no longer find it.
        return 31 * groupId.hashCode() + policyId.hashCode();
    }

    @Override
    public String toString() {
        return "GroupPolicyInfo[group=" + groupId + ", policy=" + policyId + ", priority=" + priority + "]";
    }
}
