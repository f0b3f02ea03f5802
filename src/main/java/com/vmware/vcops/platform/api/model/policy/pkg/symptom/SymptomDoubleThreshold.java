/*
 * A threshold that holds a boxed Double, which may be null. SymptomThreshold counts two null
 * values as equal.
 */
package com.vmware.vcops.platform.api.model.policy.pkg.symptom;

public class SymptomDoubleThreshold extends SymptomThreshold {

    private static final long serialVersionUID = 1L;

    private final Double val;

    public SymptomDoubleThreshold(Double val) {
        this.val = val;
    }

    public Double getVal() {
        return val;
    }

    @Override
    protected Object value() {
        return val;
    }
}
