/*
 * Holds one set and joins the sets of results on merge into a new HashSet. A result built with an
 * error has a null set until it merges a result whose set is not null.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashSet;
import java.util.Set;

/**
 * Result holding a set; the sets of the members are joined on merge.
 */
public class SetResult<T> extends PlatformResult {

    private static final long serialVersionUID = -1982553040187634512L;

    /**
     * Null when the error constructor is used.
     */
    private Set<T> set;

    public SetResult(Set<T> set) {
        this.set = set;
    }

    public SetResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public Set<T> getSet() {
        return set;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void merge(PlatformResult other) {
        if (other instanceof SetResult) {
            Set<T> otherSet = ((SetResult<T>) other).set;
            // A null set in the other result leaves this one unchanged, yet the base merge still
            // runs.
            if (otherSet != null) {
                // The join is built in a fresh copy, so the set passed to the constructor is never
                // modified; for example, {a, b} joined with {b, c} gives a new set {a, b, c}.
                Set<T> merged = set == null ? new HashSet<T>() : new HashSet<T>(set);
                merged.addAll(otherSet);
                set = merged;
            }
        }
        super.merge(other);
    }
}
