/*
 * Pairs a policy id with a resource kind key as one immutable value, so it can key hash maps and
 * sets and travel in serialized form; either part may be null.
 */
package com.vmware.vcops.platform.common.policy;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.UUID;

/**
 * Key of what a policy sets for one resource kind: the policy id and the resource kind key.
 */
public class PolicyResourceKindKey implements Serializable {

    private static final long serialVersionUID = -4482127907735328162L;

    private final UUID policyId;
    private final ResourceKindKey resourceKindKey;

    public PolicyResourceKindKey(UUID policyId, ResourceKindKey resourceKindKey) {
        this.policyId = policyId;
        this.resourceKindKey = resourceKindKey;
    }

    public UUID getPolicyId() {
        return policyId;
    }

    public ResourceKindKey getResourceKindKey() {
        return resourceKindKey;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PolicyResourceKindKey)) {
            return false;
        }
        PolicyResourceKindKey other = (PolicyResourceKindKey) obj;
        // Two keys are equal when both parts match, and a null part matches only another null
        // part.
        return (policyId == null ? other.policyId == null : policyId.equals(other.policyId))
                && (resourceKindKey == null ? other.resourceKindKey == null : resourceKindKey.equals(other.resourceKindKey));
    }

    @Override
    public int hashCode() {
        // A null part counts as 0, so a key with both parts null hashes to 0.
        return 31 * (policyId == null ? 0 : policyId.hashCode()) + (resourceKindKey == null ? 0 : resourceKindKey.hashCode());
    }

    @Override
    public String toString() {
        // A null part prints as "null", so a key with both parts null prints as "null/null".
        return policyId + "/" + resourceKindKey;
    }
}
