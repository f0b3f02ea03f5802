package com.vmware.vcops.platform.api.model.placement.rebalance;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A rebalance plan: the moves, in batches run one after the other, each mapping a consumer to the
 * provider it moves to; null batches mean there is no plan, and messages tell why.
 */
public class RebalanceActions implements Serializable {

    private static final long serialVersionUID = 1L;

    public final List<Map<UUID, UUID>> batches;
    public final String messages;

    public RebalanceActions(List<Map<UUID, UUID>> batches, String messages) {
        this.batches = batches;
        this.messages = messages;
    }
}
