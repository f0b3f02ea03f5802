package com.vmware.vcops.platform.api.model.capacitymodel;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.List;

/**
 * The capacity model of a resource kind: its resource containers, the provider kind it is placed on by default and the metric of its HA policy. Filled from the capacity definition of the adapter describe.
 */
public class CapacityModelData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private List<ResourceContainerData> resourceContainers;
    private ResourceKindKey defaultProvider;
    private String haPolicyMetricKey;
    private boolean whatIfApplicable;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<ResourceContainerData> getResourceContainers() {
        return resourceContainers;
    }

    public void setResourceContainers(List<ResourceContainerData> resourceContainers) {
        this.resourceContainers = resourceContainers;
    }

    public ResourceKindKey getDefaultProvider() {
        return defaultProvider;
    }

    public void setDefaultProvider(ResourceKindKey defaultProvider) {
        this.defaultProvider = defaultProvider;
    }

    public String getHaPolicyMetricKey() {
        return haPolicyMetricKey;
    }

    public void setHaPolicyMetricKey(String haPolicyMetricKey) {
        this.haPolicyMetricKey = haPolicyMetricKey;
    }

    public boolean isWhatIfApplicable() {
        return whatIfApplicable;
    }

    public void setWhatIfApplicable(boolean whatIfApplicable) {
        this.whatIfApplicable = whatIfApplicable;
    }
}
