/*
 * Runs one scheduled action taken from a queue kept in a Gemfire region keyed by schedule id. Only
 * the rebalance workload key is launched: it asks the capacity service for a rebalance plan for
 * the schedule's single context resource and, when a plan exists, executes it through the capacity
 * action facade. The execution state decides whether the entry is removed from the region or kept
 * with its result attached; an unsupported key, a context resource count other than one, no plan,
 * or any exception removes it. Results are set either on the EnqueuedActionSchedule given to the
 * constructor or, in the in-progress case, on the object the region returns.
 */
package com.vmware.vcops.analytics.action.schedule;

import com.vmware.vcops.controller.data.utils.action.rebalance.CapacityActionFacade;
import com.vmware.vcops.platform.api.CapacityService;
import com.vmware.vcops.platform.api.PlatformActionExecutionResult;
import com.vmware.vcops.platform.api.PlatformActionExecutionResult.ExecutionState;
import com.vmware.vcops.platform.api.model.action.ActionSchedule;
import com.vmware.vcops.platform.api.model.common.param.ActionableAdapterKindParam;
import com.vmware.vcops.platform.api.model.common.param.TriggeringSourceParam;
import com.vmware.vcops.platform.api.model.placement.rebalance.RebalanceActions;
import com.vmware.vcops.platform.api.model.placement.rebalance.RebalanceInput;

import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.geode.cache.Region;

public class ActionScheduleRunnerThread implements Runnable {
    private static final Log logger = LogFactory.getLog(ActionScheduler.class);

    private ActionSchedule actionSchedule;
    /**
     * The caller's handle on the queued entry; the never-started, timeout and unknown-without-ids
     * outcomes record their result on it.
     */
    private EnqueuedActionSchedule enqueuedActionSchedule;
    /**
     * Queue of pending schedules keyed by schedule id; removing an id here is what dequeues a
     * schedule.
     */
    private Region<UUID, EnqueuedActionSchedule> actionScheduleRegion;
    private CapacityService capacityService;
    private CapacityActionFacade capacityActionFacade;


    public ActionScheduleRunnerThread(
        Region<UUID, EnqueuedActionSchedule> actionScheduleRegion,
        ActionSchedule actionSchedule,
        EnqueuedActionSchedule enqueuedActionSchedule, CapacityService capacityService,
        CapacityActionFacade capacityActionFacade) {
        this.actionSchedule = actionSchedule;
        this.actionScheduleRegion = actionScheduleRegion;
        this.enqueuedActionSchedule = enqueuedActionSchedule;
        this.capacityService = capacityService;
        this.capacityActionFacade = capacityActionFacade;
    }

    /**
     * Lets the caller read the result after run finishes, when the outcome recorded it on this
     * instance.
     */
    protected EnqueuedActionSchedule getEnqueuedActionSchedule() {
        return enqueuedActionSchedule;
    }

    /**
     * Only the rebalance key is launched. Any other key is logged, and its entry is removed from the
     * region. Any exception removes the entry.
     */
    public void run() {
        try {
            // A null param makes the next line throw, which the catch below turns into a logged
            // error and a removal.
            ActionableAdapterKindParam param = actionSchedule.getActionableAdapterKindParam();
            String actionKey = param.getActionKey();

            // Exact, case-sensitive match; a null key goes to the else branch because equals is
            // called on the literal.
            if ("Schedule Rebalance Workload".equals(actionKey)) {
                launchRebalanceContainerAction(actionSchedule);
            } else {
                logger.warn("Action key " + actionKey + " cannot be launched from action schedule.");
                dequeueActionSchedule(actionSchedule.getId());
            }
        } catch (Exception e) {
            logger.error("Unexpected error while launch enqueued action schedule with name="
                + actionSchedule.getName(), e);
            dequeueActionSchedule(actionSchedule.getId());
        }
    }

    private void launchRebalanceContainerAction(ActionSchedule actionSchedule) {
        List<UUID> contextResourceUuids =
            actionSchedule.getActionableAdapterKindParam().getContextResourceUuids();
        // With a null list nothing is launched and the entry is not removed, so it stays in the
        // region.
        if (contextResourceUuids != null) {
            int numContextResUuid = contextResourceUuids.size();
            // Exactly one context resource is accepted; an empty list and a list of two ids both
            // remove the schedule.
            if (numContextResUuid == 0 || numContextResUuid > 1) {
                logger.error("Number of contextResourceUuids is " + numContextResUuid
                    + ". There can only be one context resource for each schedule.");
                dequeueActionSchedule(actionSchedule.getId());
                return;
            }

            UUID contextResourceUuid = contextResourceUuids.get(0);
            RebalanceInput rebalanceInput = new RebalanceInput(contextResourceUuid);
            // Marks the action as started by a schedule and carries the schedule's id and name for
            // tracking.
            TriggeringSourceParam triggeringSourceParam =
                new TriggeringSourceParam(true, "Schedule", actionSchedule.getId().toString(),
                    actionSchedule.getName());
            RebalanceActions rebalanceActions =
                this.capacityService.getRebalanceActions(rebalanceInput);
            // A null batches field means the service produced no plan; the else branch records a
            // no-plan job for that case.
            if (rebalanceActions.batches != null) {
                PlatformActionExecutionResult result =
                    capacityActionFacade.rebalanceAction(rebalanceActions, contextResourceUuid,
                        triggeringSourceParam);
                ExecutionState execState = result.getExecutionState();
                // Never started, or no response before the timeout: the result is kept on the
                // caller's entry and the schedule is removed.
                if (execState == ExecutionState.ACTION_NEVER_STARTED
                    || execState == ExecutionState.ACTION_RESPONSE_TIMEOUT) {
                    this.enqueuedActionSchedule.setResult(result);
                    dequeueActionSchedule(actionSchedule.getId());
                } else if (execState != ExecutionState.UNKNOWN
                    || (result.getCorrelationIds() != null && !result.getCorrelationIds()
                        .isEmpty())) {
                    // Any state other than UNKNOWN, or UNKNOWN with at least one correlation id,
                    // counts as underway: the entry stays queued and the result is set on the
                    // object the region returns for the id, if there is one. For example, UNKNOWN
                    // with one correlation id takes this path, and UNKNOWN with none takes the
                    // next.
                    EnqueuedActionSchedule enqueuedActionSchedule =
                        this.actionScheduleRegion.get(actionSchedule.getId());
                    if (enqueuedActionSchedule != null) {
                        enqueuedActionSchedule.setResult(result);
                    }
                } else {
                    // UNKNOWN with no correlation ids: the result's error message is logged and
                    // the schedule is removed.
                    this.enqueuedActionSchedule.setResult(result);
                    logger.info(result.getErrorMessage());
                    dequeueActionSchedule(actionSchedule.getId());
                }
            } else {
                // The service's messages explain why there is no plan and are stored with the
                // no-plan job record before removal.
                String messages = rebalanceActions.messages;
                capacityActionFacade.recordJobNoRebalancePlan(contextResourceUuid, messages,
                    triggeringSourceParam);
                logger.info(rebalanceActions.messages);
                dequeueActionSchedule(actionSchedule.getId());
            }
        }
    }

    private void dequeueActionSchedule(UUID actionScheduleId) {
        // Every removal in this class goes through this method.
        logger.debug("removing Action Schedule with uuid=" + actionScheduleId.toString());
        this.actionScheduleRegion.remove(actionScheduleId);
    }
}
