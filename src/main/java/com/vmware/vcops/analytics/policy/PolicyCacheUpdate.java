/*
 * Immutable value for one policy-cache change, built either with all three fields or with none.
 * Equality and hash cover the id, the element type and the change type, so two updates for the
 * same element and the same kind of change count as one in a set. The no-argument instance has all
 * fields null, and toString joins the three fields with spaces, giving "null null null" for it.
 */
package com.vmware.vcops.analytics.policy;

import java.io.Serializable;
import java.util.Objects;

import com.vmware.statsplatform.persistence.global.IGlobalPersistenceLisenter;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;

/**
 * A change to the policy cache that the members apply: the id of the changed element, its kind and
 * how it changed. The instance without id marks a policy computation in progress.
 */
public class PolicyCacheUpdate implements Serializable {

    private static final long serialVersionUID = -2760947313245931504L;

    private final String id;
    private final PolicyElementType policyElementType;
    private final IGlobalPersistenceLisenter.ChangeType changeType;

    public PolicyCacheUpdate() {
        // Every no-argument instance equals every other one, since Objects.equals treats two nulls
        // as equal and two null enum references pass the == checks below.
        this(null, null, null);
    }

    public PolicyCacheUpdate(String id, PolicyElementType policyElementType, IGlobalPersistenceLisenter.ChangeType changeType) {
        this.id = id;
        this.policyElementType = policyElementType;
        this.changeType = changeType;
    }

    public String getId() {
        return id;
    }

    public PolicyElementType getPolicyElementType() {
        return policyElementType;
    }

    public IGlobalPersistenceLisenter.ChangeType getChangeType() {
        return changeType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PolicyCacheUpdate)) {
            return false;
        }
        PolicyCacheUpdate other = (PolicyCacheUpdate) o;
        // The enum fields are compared by identity, which is enough because each enum constant
        // exists once.
        return Objects.equals(id, other.id) && policyElementType == other.policyElementType && changeType == other.changeType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, policyElementType, changeType);
    }

    @Override
    public String toString() {
        return changeType + " " + policyElementType + " " + id;
    }
}
