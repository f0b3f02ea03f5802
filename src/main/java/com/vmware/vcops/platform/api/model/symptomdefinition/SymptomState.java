package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.galvarex.alive.common.adapter3.events.EventConstants;

import java.io.Serializable;

/** A state of a symptom definition: the condition that raises it and at what criticality. */
public class SymptomState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final EventConstants.AlertCriticalityEnum severity;
    private final Condition condition;

    public SymptomState(EventConstants.AlertCriticalityEnum severity, Condition condition) {
        this.severity = severity;
        this.condition = condition;
    }

    public EventConstants.AlertCriticalityEnum getSeverity() {
        return severity;
    }

    public Condition getCondition() {
        return condition;
    }
}
