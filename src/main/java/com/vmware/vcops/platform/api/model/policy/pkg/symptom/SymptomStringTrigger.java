package com.vmware.vcops.platform.api.model.policy.pkg.symptom;

/** A fault symptom's trigger: the fault key, or its localized name once localized for display. */
public class SymptomStringTrigger extends SymptomTrigger {

    private static final long serialVersionUID = 1L;

    private String val;

    public SymptomStringTrigger(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    @Override
    protected Object[] values() {
        return new Object[] { val };
    }
}
