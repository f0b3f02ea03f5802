/*
 * Holds one capacity resource container as set by its constructor: its key, name and model text,
 * and the resource kinds on its consumer and provider sides. It also holds the keys of a consumer
 * container and a provider container, the metric keys of its capacity figures, two flags, and its
 * own sub-containers. Containers nest through subResourceContainers, and CapacityDefinition holds
 * a list of them.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.List;

/**
 * A capacity resource container: its name, consumers and providers, metrics, what-if label and sub-containers.
 */
public class ResourceContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String name;
    private final String model;
    private final List<ResourceKindKey> consumer;
    private final List<ResourceKindKey> provider;
    private final String consumerResContainerKey;
    private final String providerResContainerKey;
    private final CapacityMetricsDefinition metricsDefinition;
    private final boolean workloadInstanced;
    private final boolean whatIfApplicable;
    /**
     * Like consumer and provider, this list is stored as passed without a copy; all three lists
     * are serialized with the container, so each must be of a serializable list class.
     */
    private final List<ResourceContainer> subResourceContainers;

    /**
     * Eleven parameters with runs of same-typed ones (three strings, two lists, two key strings,
     * two booleans), so a swap within a run still compiles; keep the declared order.
     */
    public ResourceContainer(String key, String name, String model, List<ResourceKindKey> consumer,
            List<ResourceKindKey> provider, String consumerResContainerKey, String providerResContainerKey,
            CapacityMetricsDefinition metricsDefinition, boolean workloadInstanced, boolean whatIfApplicable,
            List<ResourceContainer> subResourceContainers) {
        this.key = key;
        this.name = name;
        this.model = model;
        this.consumer = consumer;
        this.provider = provider;
        this.consumerResContainerKey = consumerResContainerKey;
        this.providerResContainerKey = providerResContainerKey;
        this.metricsDefinition = metricsDefinition;
        this.workloadInstanced = workloadInstanced;
        this.whatIfApplicable = whatIfApplicable;
        this.subResourceContainers = subResourceContainers;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public List<ResourceKindKey> getConsumer() {
        return consumer;
    }

    public List<ResourceKindKey> getProvider() {
        return provider;
    }

    public String getConsumerResContainerKey() {
        return consumerResContainerKey;
    }

    public String getProviderResContainerKey() {
        return providerResContainerKey;
    }

    public CapacityMetricsDefinition getMetricsDefinition() {
        return metricsDefinition;
    }

    public boolean getWorkloadInstanced() {
        return workloadInstanced;
    }

    public boolean isWhatIfApplicable() {
        return whatIfApplicable;
    }

    public List<ResourceContainer> getSubResourceContainers() {
        return subResourceContainers;
    }
}
