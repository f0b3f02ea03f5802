package com.vmware.vcops.platform.api;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.model.common.result.CapacityComputationInfo;
import com.vmware.vcops.platform.api.model.common.result.FiveMinCapacityMetricsResult;
import com.vmware.vcops.platform.api.model.placement.BalanceStatus;
import com.vmware.vcops.platform.api.model.placement.rebalance.RebalanceActions;
import com.vmware.vcops.platform.api.model.placement.rebalance.RebalanceInput;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The capacity engine (bean "capacityService" of the capacity Spring context), also called on the
 * shard of a resource as "CapacityService.method".
 */
public interface CapacityService {

    /**
     * The actions that would rebalance the workload around the resource.
     */
    RebalanceActions getRebalanceActions(RebalanceInput input);

    Map<UUID, BalanceStatus> getContainerBalanceStatus(Set<UUID> containerUuids);

    CapacityComputationInfo getResourceCapacityComputationState(UUID resourceUuid);

    FiveMinCapacityMetricsResult getFiveMinCapacityDataPoints(UUID resourceUuid, ResourceKindKey resourceKindKey, List<MetricKey> metricKeys,
            Date startDate, Date endDate);
}
