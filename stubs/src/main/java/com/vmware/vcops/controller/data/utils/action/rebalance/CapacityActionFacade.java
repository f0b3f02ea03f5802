/*
 * STAND-IN for the action framework that carries out capacity rebalance plans: each move of a plan
 * is a move action that the virtualization manager of the cluster runs. No virtualization manager
 * can be had here, so no plan is started: the result says so, and the job is logged.
 */
package com.vmware.vcops.controller.data.utils.action.rebalance;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

import com.vmware.vcops.platform.api.PlatformActionExecutionResult;
import com.vmware.vcops.platform.api.PlatformActionExecutionResult.ExecutionState;
import com.vmware.vcops.platform.api.model.placement.rebalance.RebalanceActions;
import com.vmware.vcops.platform.api.model.common.param.TriggeringSourceParam;

public class CapacityActionFacade {

    private static final Logger logger = Logger.getLogger(CapacityActionFacade.class);

    /** The moves of the plan for the cluster: never started, no virtualization manager being reachable. */
    public PlatformActionExecutionResult rebalanceAction(RebalanceActions actions, UUID contextResourceUuid,
            TriggeringSourceParam source) {
        int moves = 0;
        for (Map<UUID, UUID> batch : actions.batches) {
            moves += batch.size();
        }
        PlatformActionExecutionResult result = new PlatformActionExecutionResult(ExecutionState.ACTION_NEVER_STARTED,
                Collections.<String>emptyList());
        result.addErrorMessage("Rebalance of " + contextResourceUuid + " (" + moves + " moves, " + source.sourceType + " "
                + source.sourceName + ") not started: no virtualization manager is reachable (stand-in)");
        logger.info("Rebalance job of " + contextResourceUuid + " by " + source.sourceType + " " + source.sourceName + ": "
                + moves + " moves, " + result.getExecutionState());
        return result;
    }

    /** Records the rebalance job of the cluster that found no plan, with the planner's messages. */
    public void recordJobNoRebalancePlan(UUID contextResourceUuid, String messages, TriggeringSourceParam source) {
        logger.info("Rebalance job of " + contextResourceUuid + " by " + source.sourceType + " " + source.sourceName
                + " (automated: " + source.isAutomated + ") has no plan: " + messages);
    }
}
