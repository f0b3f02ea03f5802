/*
 * Holds six metric key texts for the capacity figures of a resource container, each set once by
 * the constructor and read through its own getter.
 */
package com.vmware.statsplatform.persistence.metadata;

import java.io.Serializable;

/**
 * The metric keys (as text) that give the capacity figures of a resource container.
 */
public class CapacityMetricsDefinition implements Serializable {

    /**
     * Instances serialized under another value of this field fail to read back.
     */
    private static final long serialVersionUID = 1L;

    private final String capacity;
    private final String demand;
    private final String usage;
    private final String entitlement;
    private final String overhead;
    private final String contention;

    /**
     * All six parameters are strings, so swapping two still compiles; keep the order capacity,
     * demand, usage, entitlement, overhead, contention.
     */
    public CapacityMetricsDefinition(String capacity, String demand, String usage, String entitlement,
            String overhead, String contention) {
        this.capacity = capacity;
        this.demand = demand;
        this.usage = usage;
        this.entitlement = entitlement;
        this.overhead = overhead;
        this.contention = contention;
    }

    public String getCapacity() {
        return capacity;
    }

    public String getDemand() {
        return demand;
    }

    public String getUsage() {
        return usage;
    }

    public String getEntitlement() {
        return entitlement;
    }

    public String getOverhead() {
        return overhead;
    }

    public String getContention() {
        return contention;
    }
}
