package com.vmware.vcops.platform.api.model.alarm;

import java.io.Serializable;

/** How often a resource was the root cause of alerts in a time range. */
public class ResourceRootCause implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int resourceId;
    private final long rootCauseCount;

    public ResourceRootCause(int resourceId, long rootCauseCount) {
        this.resourceId = resourceId;
        this.rootCauseCount = rootCauseCount;
    }

    public int getResourceId() {
        return resourceId;
    }

    public long getRootCauseCount() {
        return rootCauseCount;
    }
}
