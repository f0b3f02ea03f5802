package com.vmware.vcops.platform.api.model.policy.pkg.symptom;

import java.io.Serializable;

/**
 * What sets a symptom off: a metric, a fault or an event type. Two triggers are equal when they
 * are of the same kind and hold the same values.
 */
public abstract class SymptomTrigger implements Serializable {

    private static final long serialVersionUID = 1L;

    protected abstract Object[] values();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj != null && obj.getClass() == getClass()
                && java.util.Arrays.equals(values(), ((SymptomTrigger) obj).values());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(values());
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values());
    }
}
