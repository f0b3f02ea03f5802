package com.vmware.vcops.platform.capacity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A piece of a capacity computation, the resources one member computes, kept by its id in the
 * replicated work item region until it is done.
 */
public class CapacityComputationWorkItem implements Serializable {

    private static final long serialVersionUID = 2460139938411762853L;

    private final UUID id;
    private final Set<UUID> resourceIds;

    public CapacityComputationWorkItem(UUID id, Set<UUID> resourceIds) {
        this.id = id;
        this.resourceIds = new HashSet<UUID>(resourceIds);
    }

    @Override
    public String toString() {
        return "CapacityComputationWorkItem[" + id + ", " + resourceIds.size() + " resources]";
    }
}
