package com.vmware.statsplatform.persistence.metadata;

import java.io.Serializable;
import java.util.List;

/**
 * A capacity model of an adapter kind.
 */
public class CapacityDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final List<ResourceContainer> resourceContainers;

    public CapacityDefinition(String key, List<ResourceContainer> resourceContainers) {
        this.key = key;
        this.resourceContainers = resourceContainers;
    }

    public String getKey() {
        return key;
    }

    public List<ResourceContainer> getResourceContainers() {
        return resourceContainers;
    }
}
