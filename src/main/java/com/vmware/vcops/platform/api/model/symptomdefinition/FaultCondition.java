package com.vmware.vcops.platform.api.model.symptomdefinition;

import java.util.Set;

/**
 * A fault of the given key, raised by any of the given fault events (by any when the set is null
 * or empty).
 */
public class FaultCondition extends EventCondition {

    private static final long serialVersionUID = 1L;

    private final String faultKey;
    private final String faultName;
    private final Set<String> faultEvents;

    public FaultCondition(int eventType, int eventSubType, String faultKey, String faultName, Set<String> faultEvents) {
        super(Constants.ConditionTypeEnum.CONDITION_FAULT, null, 0, eventType, eventSubType);
        this.faultKey = faultKey;
        this.faultName = faultName;
        this.faultEvents = faultEvents;
    }

    public String getFaultKey() {
        return faultKey;
    }

    public String getFaultName() {
        return faultName;
    }

    public Set<String> getFaultEvents() {
        return faultEvents;
    }
}
