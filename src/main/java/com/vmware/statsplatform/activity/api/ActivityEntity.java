package com.vmware.statsplatform.activity.api;

import java.io.Serializable;

/**
 * What an activity runs for. The activities of one class and one entity run one after another,
 * in the order they were submitted.
 */
public class ActivityEntity implements Serializable {

    private static final long serialVersionUID = -3981547712207398164L;

    private final String entityId;

    public ActivityEntity(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
