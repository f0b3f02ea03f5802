/*
 * Holds a mutable, serializable bean of fourteen text fields, each with a plain getter and setter
 * and no checks. Every field starts null and changes only through its setter. Setters store the
 * text exactly as passed, so null and empty strings are both kept. ResourceContainerData refers to
 * one of these through its metricsDefinition field, which keeps the per-container metric keys
 * apart from the container's other settings.
 */
package com.vmware.vcops.platform.api.model.capacitymodel;

import java.io.Serializable;

/**
 * The metric keys (as text, null where the container has none) that give the capacity figures of a resource container. Filled from the capacity definition of the adapter describe.
 */
public class CapacityMetricsDefinitionData implements Serializable {

    /**
     * Kept fixed so serialized copies stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each field holds a metric key as text; a field left null means the container has no such
     * metric.
     */
    private String capacity;
    private String demand;
    private String usage;
    private String entitlement;
    private String overhead;
    private String contention;
    private String limit;
    private String reservation;
    private String childCount;
    private String powerState;
    private String capacityConsumptionUnitCount;
    /**
     * These last three have MetricKey in their names but are plain strings like the rest, not
     * MetricKey objects.
     */
    private String bufferPercentMetricKey;
    private String isDedicatedResourceMetricKey;
    private String resourceCountMetricKey;

    public String getCapacity() {
        return capacity;
    }

    /**
     * Stores the key as passed; passing null clears it and marks the metric as absent.
     */
    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public String getDemand() {
        return demand;
    }

    public void setDemand(String demand) {
        this.demand = demand;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getEntitlement() {
        return entitlement;
    }

    public void setEntitlement(String entitlement) {
        this.entitlement = entitlement;
    }

    public String getOverhead() {
        return overhead;
    }

    public void setOverhead(String overhead) {
        this.overhead = overhead;
    }

    public String getContention() {
        return contention;
    }

    public void setContention(String contention) {
        this.contention = contention;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public String getReservation() {
        return reservation;
    }

    public void setReservation(String reservation) {
        this.reservation = reservation;
    }

    public String getChildCount() {
        return childCount;
    }

    public void setChildCount(String childCount) {
        this.childCount = childCount;
    }

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }

    public String getCapacityConsumptionUnitCount() {
        return capacityConsumptionUnitCount;
    }

    public void setCapacityConsumptionUnitCount(String capacityConsumptionUnitCount) {
        this.capacityConsumptionUnitCount = capacityConsumptionUnitCount;
    }

    public String getBufferPercentMetricKey() {
        return bufferPercentMetricKey;
    }

    public void setBufferPercentMetricKey(String bufferPercentMetricKey) {
        this.bufferPercentMetricKey = bufferPercentMetricKey;
    }

    /**
     * The get prefix sits before the field's own "is" name, so bean tools see a property called
     * isDedicatedResourceMetricKey.
     */
    public String getIsDedicatedResourceMetricKey() {
        return isDedicatedResourceMetricKey;
    }

    public void setIsDedicatedResourceMetricKey(String isDedicatedResourceMetricKey) {
        this.isDedicatedResourceMetricKey = isDedicatedResourceMetricKey;
    }

    public String getResourceCountMetricKey() {
        return resourceCountMetricKey;
    }

    public void setResourceCountMetricKey(String resourceCountMetricKey) {
        this.resourceCountMetricKey = resourceCountMetricKey;
    }
}
