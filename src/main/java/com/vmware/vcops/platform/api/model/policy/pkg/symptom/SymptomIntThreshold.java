/*
 * A threshold that holds an int. value() boxes it to an Integer for SymptomThreshold's equals,
 * hashCode and toString.
 */
package com.vmware.vcops.platform.api.model.policy.pkg.symptom;

public class SymptomIntThreshold extends SymptomThreshold {

    private static final long serialVersionUID = 1L;

    private final int val;

    public SymptomIntThreshold(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    @Override
    protected Object value() {
        return val;
    }
}
