package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.galvarex.alive.common.adapter3.MetricKey;

/** A condition on the events a resource receives, of one event type and sub type. */
public abstract class EventCondition extends Condition {

    private static final long serialVersionUID = 1L;

    private final int eventType;
    private final int eventSubType;

    protected EventCondition(Constants.ConditionTypeEnum type, MetricKey key, int operator, int eventType, int eventSubType) {
        super(type, key, operator, false);
        this.eventType = eventType;
        this.eventSubType = eventSubType;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventSubType() {
        return eventSubType;
    }
}
