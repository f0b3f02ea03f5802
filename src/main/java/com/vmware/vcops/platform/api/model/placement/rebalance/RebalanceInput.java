package com.vmware.vcops.platform.api.model.placement.rebalance;

import java.io.Serializable;
import java.util.UUID;

/** A request for a rebalance plan of the container (cluster or datacenter) with this id. */
public class RebalanceInput implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID contextResourceUuid;

    public RebalanceInput(UUID contextResourceUuid) {
        this.contextResourceUuid = contextResourceUuid;
    }

    public UUID getContextResourceUuid() {
        return contextResourceUuid;
    }
}
