package com.vmware.vcops.platform.api.model.policy;

import java.io.Serializable;

/**
 * Base of every element a policy holds per resource kind: the package settings and the capacity
 * and workload settings. The modification time tells the policy cache which elements changed.
 */
public abstract class PolicyElementBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private long lastModifiedTime;

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    /**
     * Elements that are not set per resource container are always in force; the settings that
     * are override this to tell whether any of their containers is enabled.
     */
    public boolean hasEnabledResourceContainers() {
        return true;
    }
}
