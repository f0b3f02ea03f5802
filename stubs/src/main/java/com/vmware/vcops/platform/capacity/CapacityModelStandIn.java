/*
 * STAND-IN for the capacity model part of the capacity engine (CapacityEngine, bean "capacityService"
 * of the capacity Spring context, capacityAppContext.xml). The capacity models and their rules can't
 * be had here, so this stand-in answers as an engine that holds no capacity model: no rebalance plan,
 * no balance status, no computation state known.
 */
package com.vmware.vcops.platform.capacity;

import com.vmware.vcops.platform.api.CapacityService;
import com.vmware.vcops.platform.api.model.common.result.CapacityComputationInfo;
import com.vmware.vcops.platform.api.model.placement.BalanceStatus;
import com.vmware.vcops.platform.api.model.placement.rebalance.RebalanceActions;
import com.vmware.vcops.platform.api.model.placement.rebalance.RebalanceInput;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class CapacityModelStandIn implements CapacityService {

    /** No batches: there is no plan, and the message says why. */
    @Override
    public RebalanceActions getRebalanceActions(RebalanceInput input) {
        return new RebalanceActions(null, "No rebalance plan for " + input.getContextResourceUuid()
                + ": the capacity engine (stand-in) holds no capacity model");
    }

    /** No container has a balance status. */
    @Override
    public Map<UUID, BalanceStatus> getContainerBalanceStatus(Set<UUID> containerUuids) {
        return new HashMap<UUID, BalanceStatus>();
    }

    /** Never computed, state unknown. */
    @Override
    public CapacityComputationInfo getResourceCapacityComputationState(UUID resourceUuid) {
        return new CapacityComputationInfo(null, CapacityComputationInfo.ComputationState.UNKNOWN);
    }
}
