/*
 * A text threshold. SymptomThreshold compares it by class and string equality, and its toString
 * prints "null" when no text is set.
 */
package com.vmware.vcops.platform.api.model.policy.pkg.symptom;

public class SymptomStringThreshold extends SymptomThreshold {

    private static final long serialVersionUID = 1L;

    private final String val;

    public SymptomStringThreshold(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    @Override
    protected Object value() {
        return val;
    }
}
