package com.vmware.statsplatform.activity.persistence.v2;

import java.io.Serializable;

/**
 * A persisted activity: its id and the time it was submitted.
 */
public class ActivityKey implements Serializable {

    private static final long serialVersionUID = 7015334926417201138L;

    public final String id;
    public final long timestamp;

    public ActivityKey(String id, long timestamp) {
        this.id = id;
        this.timestamp = timestamp;
    }

    public String getId() {
        return id;
    }
}
