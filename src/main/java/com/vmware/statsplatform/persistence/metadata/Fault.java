/*
 * Holds the describe data of one fault: its key and name key, the resource kind it applies to, two
 * flags, the problem events that raise it, each with a fault score, and the clear events that
 * clear it.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.Set;

/**
 * A fault an adapter kind describes: the events that raise and clear it.
 */
public class Fault implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final int nameKey;
    private final ResourceKindKey resourceKind;
    private final boolean adapterComputed;
    private final boolean perDevice;
    private final Set<ProblemEvent> problemEvents;
    private final Set<ClearEvent> clearEvents;

    /**
     * adapterComputed comes before perDevice and both are booleans, so swapping them compiles; the
     * two sets are stored as passed, not copied, so later changes by the caller show through the
     * getters.
     */
    public Fault(String key, int nameKey, ResourceKindKey resourceKind, boolean adapterComputed,
            boolean perDevice, Set<ProblemEvent> problemEvents, Set<ClearEvent> clearEvents) {
        this.key = key;
        this.nameKey = nameKey;
        this.resourceKind = resourceKind;
        this.adapterComputed = adapterComputed;
        this.perDevice = perDevice;
        this.problemEvents = problemEvents;
        this.clearEvents = clearEvents;
    }

    public String getKey() {
        return key;
    }

    public int getNameKey() {
        return nameKey;
    }

    public ResourceKindKey getResourceKind() {
        return resourceKind;
    }

    public boolean getAdapterComputed() {
        return adapterComputed;
    }

    public boolean getPerDevice() {
        return perDevice;
    }

    public Set<ProblemEvent> getProblemEvents() {
        return problemEvents;
    }

    public Set<ClearEvent> getClearEvents() {
        return clearEvents;
    }
}
