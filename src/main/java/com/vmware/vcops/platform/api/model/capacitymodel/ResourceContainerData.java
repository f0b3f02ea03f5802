/*
 * Holds a mutable, serializable bean describing one resource container, with a getter and setter
 * per field and no checks or copying. Containers nest: subResourceContainers holds more instances
 * of this class, so a capacity model's containers form a tree. Metric keys live in a separate
 * CapacityMetricsDefinitionData reached through metricsDefinition. Object fields start null and
 * primitive flags start false until a setter runs.
 */
package com.vmware.vcops.platform.api.model.capacitymodel;

import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.metric.unit.UnitDefinition;

import java.io.Serializable;
import java.util.List;

/**
 * A resource container (cpu, mem, ...) of a capacity model: its consumer and provider kinds and containers, the metrics of its capacity, its units, how it is shown, and its sub resource containers. Filled from the capacity definition of the adapter describe.
 */
public class ResourceContainerData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String name;
    private String model;
    /**
     * Boxed, so it stays null when no order was given. Unboxing it to int while it is null throws
     * NullPointerException.
     */
    private Integer displayOrder;
    /**
     * The setters keep the list passed, so later changes to that list show through the getter.
     */
    private List<ResourceKindKey> consumer;
    private List<ResourceKindKey> provider;
    /**
     * The consumer and provider containers are named by key text, not held as
     * ResourceContainerData objects.
     */
    private String consumerResContainerKey;
    private String providerResContainerKey;
    /**
     * The setter keeps this object itself, so edits made to it elsewhere show in this container.
     */
    private CapacityMetricsDefinitionData metricsDefinition;
    /**
     * Three separate unit definitions; each may be left null independently of the others.
     */
    private UnitDefinition unit;
    private UnitDefinition physicalUnit;
    private UnitDefinition unitForConsumptionCount;
    /**
     * A boxed Boolean with three states: true, false, or null when never set.
     */
    private Boolean instanced;
    private String instanceAgg;
    /**
     * The primitive flags from here on start false, so an unset flag cannot be told apart from
     * false.
     */
    private boolean workloadInstanced;
    private List<ResourceKindKey> workloadBreakdownResourceKinds;
    private boolean hasHAConfig;
    private boolean capacityEstimated;
    private boolean computeFromConsumers;
    private boolean whatIfApplicable;
    private boolean whatIfInternal;
    /**
     * Child containers of the same type; the list starts null when none have been set.
     */
    private List<ResourceContainerData> subResourceContainers;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public List<ResourceKindKey> getConsumer() {
        return consumer;
    }

    public void setConsumer(List<ResourceKindKey> consumer) {
        this.consumer = consumer;
    }

    public List<ResourceKindKey> getProvider() {
        return provider;
    }

    public void setProvider(List<ResourceKindKey> provider) {
        this.provider = provider;
    }

    public String getConsumerResContainerKey() {
        return consumerResContainerKey;
    }

    public void setConsumerResContainerKey(String consumerResContainerKey) {
        this.consumerResContainerKey = consumerResContainerKey;
    }

    public String getProviderResContainerKey() {
        return providerResContainerKey;
    }

    public void setProviderResContainerKey(String providerResContainerKey) {
        this.providerResContainerKey = providerResContainerKey;
    }

    public CapacityMetricsDefinitionData getMetricsDefinition() {
        return metricsDefinition;
    }

    public void setMetricsDefinition(CapacityMetricsDefinitionData metricsDefinition) {
        this.metricsDefinition = metricsDefinition;
    }

    public UnitDefinition getUnit() {
        return unit;
    }

    public void setUnit(UnitDefinition unit) {
        this.unit = unit;
    }

    public UnitDefinition getPhysicalUnit() {
        return physicalUnit;
    }

    public void setPhysicalUnit(UnitDefinition physicalUnit) {
        this.physicalUnit = physicalUnit;
    }

    public UnitDefinition getUnitForConsumptionCount() {
        return unitForConsumptionCount;
    }

    public void setUnitForConsumptionCount(UnitDefinition unitForConsumptionCount) {
        this.unitForConsumptionCount = unitForConsumptionCount;
    }

    /**
     * Returns null if instanced was never set, so check for null before unboxing.
     */
    public Boolean getInstanced() {
        return instanced;
    }

    public void setInstanced(Boolean instanced) {
        this.instanced = instanced;
    }

    public String getInstanceAgg() {
        return instanceAgg;
    }

    public void setInstanceAgg(String instanceAgg) {
        this.instanceAgg = instanceAgg;
    }

    /**
     * The getter uses the get prefix rather than is; bean tools accept that for a boolean and name
     * the property workloadInstanced.
     */
    public boolean getWorkloadInstanced() {
        return workloadInstanced;
    }

    public void setWorkloadInstanced(boolean workloadInstanced) {
        this.workloadInstanced = workloadInstanced;
    }

    public List<ResourceKindKey> getWorkloadBreakdownResourceKinds() {
        return workloadBreakdownResourceKinds;
    }

    public void setWorkloadBreakdownResourceKinds(List<ResourceKindKey> workloadBreakdownResourceKinds) {
        this.workloadBreakdownResourceKinds = workloadBreakdownResourceKinds;
    }

    /**
     * Bean tools derive the property name hasHAConfig from this getter.
     */
    public boolean getHasHAConfig() {
        return hasHAConfig;
    }

    public void setHasHAConfig(boolean hasHAConfig) {
        this.hasHAConfig = hasHAConfig;
    }

    public boolean isCapacityEstimated() {
        return capacityEstimated;
    }

    public void setCapacityEstimated(boolean capacityEstimated) {
        this.capacityEstimated = capacityEstimated;
    }

    public boolean isComputeFromConsumers() {
        return computeFromConsumers;
    }

    public void setComputeFromConsumers(boolean computeFromConsumers) {
        this.computeFromConsumers = computeFromConsumers;
    }

    public boolean isWhatIfApplicable() {
        return whatIfApplicable;
    }

    public void setWhatIfApplicable(boolean whatIfApplicable) {
        this.whatIfApplicable = whatIfApplicable;
    }

    public boolean isWhatIfInternal() {
        return whatIfInternal;
    }

    public void setWhatIfInternal(boolean whatIfInternal) {
        this.whatIfInternal = whatIfInternal;
    }

    public List<ResourceContainerData> getSubResourceContainers() {
        return subResourceContainers;
    }

    public void setSubResourceContainers(List<ResourceContainerData> subResourceContainers) {
        this.subResourceContainers = subResourceContainers;
    }
}
