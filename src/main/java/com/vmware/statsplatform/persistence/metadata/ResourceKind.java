package com.vmware.statsplatform.persistence.metadata;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A resource kind an adapter kind describes: its attributes, computed metrics, capacity model and
 * power state.
 */
public class ResourceKind implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final int nameKey;
    private final List<ResourceKindAttribute> resourceAttributes;
    private final List<ResourceKindAttrGroup> resourceGroups;
    private final Map<String, String> computedMetrics;
    private final String capacityModel;
    private final PowerState powerState;

    public ResourceKind(String key, int nameKey, List<ResourceKindAttribute> resourceAttributes,
            List<ResourceKindAttrGroup> resourceGroups, Map<String, String> computedMetrics, String capacityModel,
            PowerState powerState) {
        this.key = key;
        this.nameKey = nameKey;
        this.resourceAttributes = resourceAttributes;
        this.resourceGroups = resourceGroups;
        this.computedMetrics = computedMetrics;
        this.capacityModel = capacityModel;
        this.powerState = powerState;
    }

    public String getKey() {
        return key;
    }

    public int getNameKey() {
        return nameKey;
    }

    public List<ResourceKindAttribute> getResourceAttributes() {
        return resourceAttributes;
    }

    public List<ResourceKindAttrGroup> getResourceGroups() {
        return resourceGroups;
    }

    /** The computed metrics: metric key text to expression. */
    public Map<String, String> getComputedMetrics() {
        return computedMetrics;
    }

    public String getCapacityModel() {
        return capacityModel;
    }

    public PowerState getPowerState() {
        return powerState;
    }
}
