package com.vmware.vcops.platform.api.model.policy.pkg.symptom;

import java.io.Serializable;

/**
 * The threshold a symptom compares with; two thresholds are equal when they are of the same kind
 * and hold the same value.
 */
public abstract class SymptomThreshold implements Serializable {

    private static final long serialVersionUID = 1L;

    protected abstract Object value();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Object value = value();
        Object other = ((SymptomThreshold) obj).value();
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        Object value = value();
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value());
    }
}
