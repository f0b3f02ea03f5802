package com.vmware.vcops.platform.api.model.policy.pkg.symptom;

/** A message event symptom's trigger: the event type and sub type it reacts to. */
public class SymptomEventTypeTrigger extends SymptomTrigger {

    private static final long serialVersionUID = 1L;

    private final int eventType;
    private final int eventSubType;

    public SymptomEventTypeTrigger(int eventType, int eventSubType) {
        this.eventType = eventType;
        this.eventSubType = eventSubType;
    }

    @Override
    protected Object[] values() {
        return new Object[] { eventType, eventSubType };
    }
}
