/*
 * Holds one capacity model of an adapter kind as a key, its resource containers and a what-if
 * flag, all fixed at construction.
 */
package com.vmware.statsplatform.persistence.metadata;

import java.io.Serializable;
import java.util.List;

/**
 * A capacity model of an adapter kind; the what-if label marks it as open to what-if projections.
 */
public class CapacityDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    /**
     * Stored as passed, not copied, so later changes to the caller's list show through
     * getResourceContainers.
     */
    private final List<ResourceContainer> resourceContainers;
    private final boolean whatIfApplicable;

    public CapacityDefinition(String key, List<ResourceContainer> resourceContainers, boolean whatIfApplicable) {
        this.key = key;
        this.resourceContainers = resourceContainers;
        this.whatIfApplicable = whatIfApplicable;
    }

    public String getKey() {
        return key;
    }

    public List<ResourceContainer> getResourceContainers() {
        return resourceContainers;
    }

    public boolean isWhatIfApplicable() {
        return whatIfApplicable;
    }
}
