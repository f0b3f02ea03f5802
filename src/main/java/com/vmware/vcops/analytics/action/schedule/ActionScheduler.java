/*
 * Drives scheduled rebalance actions through a shared region of queue entries keyed by action
 * schedule id, running once per configured interval. Each run loads every schedule and deletes
 * those the service reports as having non-accessible resources, then prunes the region and
 * refreshes the status of executing entries. It then advances due schedules' next run times,
 * enqueues those that fall due since the previous run, and launches queued entries on an executor,
 * oldest first, unless their clusters overlap clusters held by executing or completed entries.
 * Three pieces of state link these steps: actionScheduleMap is rebuilt each run, lastAwakeAt marks
 * where the due-time window starts, and each entry moves from ENQUEUED to EXECUTING to COMPLETED.
 * injectServices must run before any other step because every service field is transient and is
 * filled only there.
 */
package com.vmware.vcops.analytics.action.schedule;

import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.remediation.JobContext;
import com.vmware.statsplatform.persistence.remediation.RemediationState;
import com.vmware.vcops.analytics.action.schedule.EnqueuedActionSchedule.EnqueuedActionScheduleStatus;
import com.vmware.vcops.controller.data.utils.ScheduleUtil;
import com.vmware.vcops.controller.data.utils.action.rebalance.CapacityActionFacade;
import com.vmware.vcops.platform.api.CapacityService;
import com.vmware.vcops.platform.api.PlatformActionExecutionResult;
import com.vmware.vcops.platform.api.model.action.ActionSchedule;
import com.vmware.vcops.platform.api.model.action.IActionScheduleService;
import com.vmware.vcops.platform.api.model.action.IActionService;
import com.vmware.vcops.platform.api.model.common.ActionStatusInfo;
import com.vmware.vcops.platform.api.model.common.param.ActionStatusSearchParam;
import com.vmware.vcops.platform.api.model.common.param.ActionableAdapterKindParam;
import com.vmware.vcops.platform.api.model.common.param.ResourceSearchParam;
import com.vmware.vcops.platform.api.model.common.result.ActionStatusDetailResult;
import com.vmware.vcops.platform.api.model.common.result.ActionStatusResult;
import com.vmware.vcops.platform.api.model.common.result.Resources;
import com.vmware.vcops.platform.api.model.common.result.Resources.Resource;
import com.vmware.vcops.platform.api.model.schedule.ScheduleBaseResult;
import com.vmware.vcops.platform.common.controller.ControllerInterface;
import com.vmware.vcops.platform.distributedtask.DistributedScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.geode.cache.Region;

/**
 *
 * Action Scheduler launches capacity remediation action based on a pre-defined schedule.
 *
 * It has the following responsibility
 * (1) Polling action scheduler for all with schedule on every run
 * (2) Calculate the next launch time of those schedule with nextLaunchTime <= current Iteration time
 * (3) Calculate and save the new nextLaunchTime of those schedules.
 * (4) Update lastLaunchTime of those schedules.
 * (5) For schedule with nextLaunchTime <= current Iteration time && nextLaunchTime > lastIterationTime,
 *       we enqueue them to gemfire region.
 * (6) Read gemfire region and look at action with status = ENQUEUED and launch them.
 * (7) During on every run, for cycle count to correlation action, we check the execution status.
 * (8) Delete action when execution has complete.
 *
 */
@SuppressWarnings("rawtypes")
public class ActionScheduler extends DistributedScheduler {
    private static final long serialVersionUID = 1387139645454909752L;
    final private static Log logger = LogFactory.getLog(ActionScheduler.class);

    /**
     * Only schedules whose action key equals this string are enqueued; every other schedule is
     * skipped with a warning on each run.
     */
    protected static final String SCHEDULE_REBALANCE_ACTION_KEY = "Schedule Rebalance Workload";

    //@formatter:off
    private transient IActionScheduleService actionScheduleService;
    /**
     * Keyed by action schedule id; enqueueActionSchedule skips ids already present, so a schedule
     * has at most one entry here at a time.
     */
    private transient Region<UUID, EnqueuedActionSchedule> actionScheduleRegion;
    private transient CapacityService capacityService;
    private transient CapacityActionFacade capacityActionFacade;
    private transient IActionService actionService;
    private transient ControllerInterface controllerServer;
    private transient ExecutorService executor;
    /**
     * Replaced on every run by getAndCleanUpActionSchedules; region entries whose schedule was not
     * loaded in this run look up to null here.
     */
    private transient Map<UUID, ActionSchedule> actionScheduleMap;
    //@formatter:on

    private long dequeueDelayInMilli;
    /**
     * Start of the due-time window: a schedule is enqueued when its next run time lies in
     * (lastAwakeAt, current run time]. It starts at construction time, so the first run's window
     * opens there.
     */
    private long lastAwakeAt;

    /**
     * Run interval and dequeue delay come from the analytics configuration in minutes; init
     * converts them to milliseconds.
     */
    public ActionScheduler() {
        super(ActionScheduler.class.getSimpleName());

        AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();
        int runInterval = analyticsConfiguration.getActionSchedulerInterval();
        int dequeueDelay = analyticsConfiguration.getActionSchedulerDequeueDelay();
        init(runInterval, dequeueDelay);
    }

    protected ActionScheduler(int runInterval, int dequeueDelay) {
        super(ActionScheduler.class.getSimpleName());
        init(runInterval, dequeueDelay);
    }

    /**
     * The products are computed in int before widening to long, so inputs above 35791 minutes wrap
     * around. For example, runInterval 5 gives a period of 300000 ms, and the first execution is
     * one interval after now.
     */
    private void init(int runInterval, int dequeueDelay) {
        long curTime = getCurrentTimeMillis();
        this.lastAwakeAt = curTime;
        long intervalMilli = runInterval * 60 * 1000;
        Date startTime = calculateStartTime(curTime, intervalMilli);
        super.setExecutionTime(startTime);
        super.setPeriod(intervalMilli);
        // Sets how long a completed entry with at least one successful job stays in the region and
        // keeps its clusters blocked.
        this.dequeueDelayInMilli = dequeueDelay * 60 * 1000;
        logger.info("Action Scheduler is scheduled to start at " + startTime + ", and repeat every " + runInterval + " min");
    }

    /**
     * Re-reads every service on each run from the global controller and analytics objects. The
     * service fields are transient and so empty after deserialization; without this step each
     * later call would fail.
     */
    private void injectServices() {
        this.actionScheduleService = getActionScheduleService();
        this.actionScheduleRegion = getActionScheduleRegion();
        this.capacityService = getCapacityService();
        this.capacityActionFacade = getCapacityActionFacade();
        this.actionService = getActionService();
        this.controllerServer = getControllerServer();
        this.executor = getExecutorService();
    }

    /**
     * The order is required. Cleanup uses this run's schedule list, and processActionSchedule
     * still needs the previous lastAwakeAt, so the field is only advanced afterwards. Entries
     * enqueued in this run are launched in the same run because launching comes last. Any
     * exception is logged and swallowed; if it happens before lastAwakeAt is updated, the next
     * run's window also covers this run's span.
     */
    protected void doRun() {

        try {
            final long curTime = getCurrentTimeMillis();
            logger.info("Start processing action schedules at " + curTime);

            injectServices();

            if (logger.isDebugEnabled()) {
                logAllItemsInQueue();
            }

            // Null when the service reports a failure; the later steps accept null and skip the
            // work that depends on the list.
            List<ActionSchedule> actionSchedules = getAndCleanUpActionSchedules();

            cleanUpActionScheduleRegion(curTime, actionSchedules);

            processActionSchedule(curTime, actionSchedules);

            this.lastAwakeAt = curTime;

            processEnqueuedActionSchedule();

            logger.info("Finish processing action schedules at " + getCurrentTimeMillis());

            if (logger.isDebugEnabled()) {
                logAllItemsInQueue();
            }

        } catch (Exception e) {
            logger.error("Failed to run action scheduler", e);
        }
    }

    /**
     * Also use this method to clean up any schedule with invalid resource
     */
    private List<ActionSchedule> getAndCleanUpActionSchedules() {

        logger.debug("get and clean up action schedules.");

        // A failed lookup leaves actionScheduleMap empty, so processEnqueuedActionSchedule delays
        // every queued entry in this run.
        ScheduleBaseResult<ActionSchedule> result = this.actionScheduleService.getAllSchedules();

        this.actionScheduleMap = new HashMap<UUID, ActionSchedule>();

        List<ActionSchedule> actionSchedules = null;
        if (!result.anyFailure()) {
            actionSchedules = result.getSchedules();

            logger.debug("total number of action schedules: " + actionSchedules.size());

            for (ActionSchedule a : actionSchedules) {
                this.actionScheduleMap.put(a.getId(), a);
            }

            // Schedules deleted below stay in the returned list and in actionScheduleMap for the
            // rest of this run.
            Set<ActionSchedule> invalidActionSchedules = this.actionScheduleService.filterActionScheduleWithNonAccessibleResource(actionSchedules);

            if (!invalidActionSchedules.isEmpty()) {
                Set<String> invalidActionScheduleUuid = new HashSet<String>();
                for (ActionSchedule a : invalidActionSchedules) {
                    invalidActionScheduleUuid.add(a.getId().toString());
                }
                this.actionScheduleService.deleteSchedules("ACTION-SCHEDULE-", invalidActionScheduleUuid);
            }

            // Logged even when no schedule was deleted.
            logger.debug("deleting " + invalidActionSchedules.size() + " action schedules");

        }
        return actionSchedules;
    }

    /**
     * Handles three cases: COMPLETED entries past their dequeue time are removed, EXECUTING
     * entries get their job status refreshed (which can complete or remove them), and ENQUEUED
     * entries whose schedule is gone are removed.
     */
    private void cleanUpActionScheduleRegion(long currentTime, List<ActionSchedule> actionSchedules) {
        logger.debug("clean up action scheduler region.");

        Collection<EnqueuedActionSchedule> enqueuedActionSchedules = this.actionScheduleRegion.values();
        for (EnqueuedActionSchedule s : enqueuedActionSchedules) {
            UUID actionScheduleUuid = s.getActionScheduleId();
            ActionSchedule actionSchedule = this.actionScheduleMap.get(actionScheduleUuid);
            EnqueuedActionScheduleStatus status = s.getStatus();
            // A COMPLETED entry whose dequeue time is still ahead stays in the region, so its
            // clusters keep blocking new launches.
            if (status == EnqueuedActionScheduleStatus.COMPLETED && s.getDequeueTime() <= currentTime) {
                logger.debug(s.toString() + " is completed and reach dequeue time.");
                dequeueActionSchedule(actionScheduleUuid);

            } else if (status == EnqueuedActionScheduleStatus.EXECUTING) {
                retrieveActionStatusDetail(s);

                // Corner case [Enqueue] -- [Delete] -- [Execute]
            } else if (status == EnqueuedActionScheduleStatus.ENQUEUED && actionSchedules != null && !actionSchedules.contains(actionSchedule)) {
                logger.debug(s.toString() + "is no longer valid due to context resource not exist.");
                dequeueActionSchedule(actionScheduleUuid);
            }
        }
        logger.debug("finish cleaning action scheduler region.");
    }

    /**
     * Without a result the entry stays EXECUTING. Otherwise only correlation ids with no recorded
     * outcome are queried, because resolved ids are kept in the completeness map; this means each
     * id is queried on every run until it reaches a final state.
     */
    private void retrieveActionStatusDetail(EnqueuedActionSchedule enqueuedActionSchedule) {

        PlatformActionExecutionResult result = enqueuedActionSchedule.getResult();
        if (result == null) {
            // no execution result yet
            return;
        }
        Collection<String> correlationIds = result.getCorrelationIds();

        int numCorrelationIds = correlationIds.size();

        Map<String, Boolean> executionCompleteness = enqueuedActionSchedule.getCompleteness();
        for (String correlationId : correlationIds) {
            if (!executionCompleteness.containsKey(correlationId)) {
                getActionStatusDetail(enqueuedActionSchedule, correlationId);
            }
        }

        // Completes only when every correlation id has an outcome: with 3 ids and 2 resolved the
        // entry stays EXECUTING. With zero ids it completes at once with no success, and the entry
        // is removed.
        if (executionCompleteness.size() == numCorrelationIds) {
            enqueuedActionSchedule.setStatus(EnqueuedActionScheduleStatus.COMPLETED);

            Collection<Boolean> states = executionCompleteness.values();

            boolean atLeastSingleSuccess = false;
            for (Boolean state : states) {
                if (state) {
                    atLeastSingleSuccess = true;
                    break;
                }
            }

            long completionTime = enqueuedActionSchedule.getCompletionTime();

            // With a success, the entry is kept until completion plus the delay; for example, a
            // completion at 1000000 ms and a 10-minute delay give 1600000. Otherwise the entry is
            // removed now. If no job status was ever found, completionTime is still 0, so the
            // dequeue time is the delay alone and is already past at the next cleanup.
            if (atLeastSingleSuccess) {
                enqueuedActionSchedule.setDequeueTime(dequeueDelayInMilli + completionTime);
            } else {
                enqueuedActionSchedule.setDequeueTime(completionTime);
                dequeueActionSchedule(enqueuedActionSchedule.getActionScheduleId());
            }
        }
    }

    /**
     * A failed lookup, a missing job context or a non-final job state leaves the id unresolved, so
     * it is queried again on the next run.
     */
    private void getActionStatusDetail(EnqueuedActionSchedule enqueuedActionSchedule, String correlationId) {

        ActionStatusDetailResult detailResult = this.actionService.getActionStatusDetail(correlationId);

        if (detailResult.anyFailure()) {
            logger.error("Failed to get action status detail for correlationId=" + correlationId + ". " + detailResult.getErrorMessage());
        } else {
            JobContext jobContext = detailResult.getJobContext();
            if (jobContext != null) {
                Map<String, Boolean> executionCompleteness = enqueuedActionSchedule.getCompleteness();
                RemediationState state = jobContext.getJobState();
                switch (state) {
                // Full and partial success both count as success; this decides how long the entry
                // stays in the region.
                case COMPLETED_SUCCESSFULLY:
                case PARTIAL_SUCCESS:
                    executionCompleteness.put(correlationId, true);
                    updateCompletionTime(enqueuedActionSchedule, jobContext.getJobId());
                    break;
                case UNKNOWN:
                case NO_DISPATCH:
                case FAILED:
                case CANCELLED:
                case TIME_OUT:
                    executionCompleteness.put(correlationId, false);
                    updateCompletionTime(enqueuedActionSchedule, jobContext.getJobId());
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Keeps the latest completion time across all jobs of the entry. The -1 returned when nothing
     * is found never replaces the initial 0.
     */
    private void updateCompletionTime(EnqueuedActionSchedule enqueuedActionSchedule, String jobId) {

        long completionTime = getCompletionTime(jobId);
        if (completionTime > enqueuedActionSchedule.getCompletionTime()) {
            enqueuedActionSchedule.setCompletionTime(completionTime);
        }
    }

    /**
     * Returns the latest completed date among the statuses for the job id, or -1 if the query
     * fails or returns none.
     */
    private long getCompletionTime(String jobId) {

        ActionStatusSearchParam searchParam = new ActionStatusSearchParam();
        searchParam.setJobIdFilter(jobId);

        long completionTime = -1;

        ActionStatusResult statusResult = this.actionService.getActionStatuses(searchParam);
        if (!statusResult.anyFailure()) {

            List<ActionStatusInfo> statusInfos = statusResult.getElements();
            if (statusInfos != null) {

                for (ActionStatusInfo statusInfo : statusInfos) {
                    long temp = statusInfo.getCompletedDate().getTime();
                    if (temp > completionTime) {
                        completionTime = temp;
                    }
                }
            }
        }

        return completionTime;
    }

    /**
     * Null or empty input does nothing. For a rebalance schedule, a nextRunAt of -1 means there is
     * no upcoming run and the schedule is skipped.
     */
    private void processActionSchedule(long currentTime, List<ActionSchedule> actionSchedules) {

        if (actionSchedules != null && actionSchedules.size() > 0) {

            for (ActionSchedule schedule : actionSchedules) {
                String actionKey = schedule.getActionableAdapterKindParam().getActionKey();
                if (SCHEDULE_REBALANCE_ACTION_KEY.equals(actionKey)) {
                    long nextRunAt = schedule.getNextRunAt();

                    if (nextRunAt == -1) {
                        // no run time yet, or last runner schedule does not exist at all
                        continue;
                    }

                    // next launch calculation and further initialization.
                    if (nextRunAt <= this.lastAwakeAt) {
                        nextRunAt = calculateAndUpdateNextRunAt(schedule);
                    }

                    if (nextRunAt > this.lastAwakeAt && nextRunAt <= currentTime) {
                        // Enqueueing is a no-op when an entry already exists, but lastRunAt and
                        // the cycle count are still updated and saved.
                        enqueueActionSchedule(schedule);
                        long launchTime = getCurrentTimeMillis();

                        // we just launch the action, update last run to current time in millisecond.
                        schedule.setLastRunAt(launchTime);
                        schedule.increaseCycleCount();
                        this.actionScheduleService.updateScheduleInternal(schedule);
                    }
                } else {
                    logger.warn("Action key " + actionKey + " cannot be launched from action schedule.");
                }
            }
        }
    }

    /**
     * A -1 result is stored, so later runs skip the schedule. A result that is not -1 and not
     * later than the old value is logged and dropped; the old value is at or before lastAwakeAt,
     * so the window check then fails and nothing is enqueued.
     */
    private long calculateAndUpdateNextRunAt(ActionSchedule actionSchedule) {
        long nextRunAt = actionSchedule.getNextRunAt();
        long newNextRunAt = ScheduleUtil.getNextLaunchTime(actionSchedule, this.lastAwakeAt);
        if (newNextRunAt != -1 && newNextRunAt <= nextRunAt) {
            logger.error("Action Schedule with name=" + actionSchedule.getName() + " new nextLaunchTime is wrong. It is smaller than current nextRunAt.");
        } else {
            nextRunAt = newNextRunAt;
            actionSchedule.setNextRunAt(newNextRunAt);
            this.actionScheduleService.updateScheduleInternal(actionSchedule);
        }
        return nextRunAt;
    }

    private void processEnqueuedActionSchedule() {

        // Works on a copy sorted by enqueue time, so older entries claim their clusters before
        // newer ones.
        List<EnqueuedActionSchedule> schedules = new ArrayList<EnqueuedActionSchedule>(this.actionScheduleRegion.values());

        sortEnqueuedActionSchedulesByEnqueueTime(schedules);

        Set<UUID> blacklistUuids = null;

        for (EnqueuedActionSchedule schedule : schedules) {
            if (schedule.getStatus() == EnqueuedActionScheduleStatus.ENQUEUED) {

                // The blocked-cluster set is built once, only if some entry is ENQUEUED. It then
                // grows as entries launch, so two entries in the same run that share a cluster are
                // never both launched.
                if (blacklistUuids == null) {
                    blacklistUuids = getExecutingRebalanceActionInvolvedCluster(schedules);
                }

                ActionSchedule actionSchedule = this.actionScheduleMap.get(schedule.getActionScheduleId());
                // The entry stays ENQUEUED and is tried again on a later run.
                if (actionSchedule == null) {
                    logger.debug("No action schedule loaded for " + schedule.toString() + ", delay launching action.");
                    continue;
                }
                ActionableAdapterKindParam param = actionSchedule.getActionableAdapterKindParam();
                Set<UUID> relatedClusterUuid = getRelatedClusterUuids(param.getContextResourceUuids());
                // An empty cluster set never conflicts, so such an entry always launches.
                if (!isConflictingWithExecutingRebalanceAction(blacklistUuids, relatedClusterUuid)) {
                    schedule.setStatus(EnqueuedActionScheduleStatus.EXECUTING);
                    logger.debug("Launching " + schedule.toString());
                    // The status is set to EXECUTING before the runner is submitted; the involved
                    // clusters are recorded on the entry after submission.
                    this.executor.execute(new ActionScheduleRunnerThread(this.actionScheduleRegion, actionSchedule, schedule, this.capacityService, this.capacityActionFacade));
                    schedule.setActionInvolvedResourceUuid(relatedClusterUuid);
                    blacklistUuids.addAll(relatedClusterUuid);
                } else {
                    logger.debug("There is conflict for executing " + schedule.toString() + ", delay launching action.");
                }
            }
        }
    }

    /**
     * True as soon as any involved id is already blocked.
     */
    private boolean isConflictingWithExecutingRebalanceAction(Set<UUID> blacklistUuids, Set<UUID> involvedUuid) {

        for (UUID uuid : involvedUuid) {
            if (blacklistUuids.contains(uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Utility method to calculate cluster involved in those executing or completed rebalance actions.
     */
    private Set<UUID> getExecutingRebalanceActionInvolvedCluster(List<EnqueuedActionSchedule> enqueuedActionSchedules) {

        // Clusters are taken from both EXECUTING and COMPLETED entries, so a completed rebalance
        // keeps its clusters blocked until it is dequeued.
        Set<UUID> involvedClustedUuid = new HashSet<UUID>();

        for (EnqueuedActionSchedule enqueuedActionSchedule : enqueuedActionSchedules) {
            EnqueuedActionScheduleStatus status = enqueuedActionSchedule.getStatus();
            if (status == EnqueuedActionScheduleStatus.EXECUTING || status == EnqueuedActionScheduleStatus.COMPLETED) {
                Set<UUID> cachedInvolvedResourceUuids = enqueuedActionSchedule.getActionInvolvedResourceUuid();
                if (cachedInvolvedResourceUuids == null) {
                    logger.error("Executing or completed enqueued action does not have involved resource.");
                    continue;
                }
                involvedClustedUuid.addAll(cachedInvolvedResourceUuids);
            }
        }
        return involvedClustedUuid;
    }

    /**
     * An empty input returns an empty set without querying the controller. Otherwise it collects
     * the ids of ClusterComputeResource resources returned by a parent-resource search over the
     * context resources.
     */
    private Set<UUID> getRelatedClusterUuids(List<UUID> contextResourceUuid) {

        Set<UUID> relatedClusterUuids = new HashSet<UUID>();

        if (contextResourceUuid.size() != 0) {

            ResourceSearchParam param = new ResourceSearchParam();
            Set<UUID> uuids = new HashSet<UUID>(contextResourceUuid);
            param.addParentResources(uuids, 3, false);
            param.addResourceKinds(Arrays.asList(new String[] {
                "ClusterComputeResource"
            }));

            Resources resources = this.controllerServer.getResources(param);
            List<Resource> resourceList = resources.getResources();
            if (resourceList != null) {
                for (Resource resource : resourceList) {
                    relatedClusterUuids.add(resource.resourceKeyUuid.resourceUuid);
                }
            }
        }

        return relatedClusterUuids;
    }

    @SuppressWarnings("unchecked")
    private void sortEnqueuedActionSchedulesByEnqueueTime(List<EnqueuedActionSchedule> enqueuedActionSchedules) {

        // Ascending by enqueue time, with equal times treated as equal. Collections.sort is
        // stable, so ties keep the order of the region's values.
        Comparator<EnqueuedActionSchedule> enqueueTimeComparator = new Comparator<EnqueuedActionSchedule>() {
            @Override
            public int compare(EnqueuedActionSchedule o1, EnqueuedActionSchedule o2) {

                if (o1.getEnqueueTime() == o2.getEnqueueTime()) {
                    return 0;
                } else if (o1.getEnqueueTime() < o2.getEnqueueTime()) {
                    return -1;
                }
                return 1;
            }
        };

        Collections.sort(enqueuedActionSchedules, enqueueTimeComparator);
    }

    /**
     * The containsKey guard keeps a schedule that is still queued, executing or awaiting dequeue
     * from getting a second entry, even when it falls due again.
     */
    private void enqueueActionSchedule(ActionSchedule actionSchedule) {
        long curTime = getCurrentTimeMillis();
        if (!this.actionScheduleRegion.containsKey(actionSchedule.getId())) {
            UUID uuid = actionSchedule.getId();
            String name = actionSchedule.getName();
            this.actionScheduleRegion.put(uuid, new EnqueuedActionSchedule(uuid, name, curTime));
            logger.debug("added Action " + actionSchedule + " to queue.");
        }
    }

    /**
     * The schedule is looked up only to build the debug message; removal is by key alone.
     */
    private void dequeueActionSchedule(UUID actionScheduleUuid) {

        if (logger.isDebugEnabled()) {
            if (this.actionScheduleMap.containsKey(actionScheduleUuid)) {
                ActionSchedule actionSchedule = this.actionScheduleMap.get(actionScheduleUuid);
                logger.debug("removing Action " + actionSchedule.toString() + " from queue.");
            } else {
                logger.debug("removing Action Schedule with uuid=" + actionScheduleUuid.toString());
            }
        }
        this.actionScheduleRegion.remove(actionScheduleUuid);
    }

    private void logAllItemsInQueue() {
        logger.debug("Number of action schedule in queue: " + this.actionScheduleRegion.size());
        List<EnqueuedActionSchedule> schedules = new ArrayList<EnqueuedActionSchedule>(this.actionScheduleRegion.values());

        sortEnqueuedActionSchedulesByEnqueueTime(schedules);

        for (EnqueuedActionSchedule s : schedules) {
            logger.debug(s.toString());
        }
        logger.debug("end of queue ...");
    }

    /**
     * Start time is now plus one interval; Calendar only turns the millisecond value into a Date.
     */
    protected Date calculateStartTime(long curTime, long intervalMilli) {
        long startTime = curTime + intervalMilli;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);
        return cal.getTime();
    }

    @Override
    protected long getCurrentTimeMillis() {
        return super.getCurrentTimeMillis();
    }

    /**
     * These package-private getters read global singletons on each call; injectServices calls all
     * of them once per run.
     */
    IActionScheduleService getActionScheduleService() {
        return ControllerMain.controller.getActionScheduleService();
    }

    Region<UUID, EnqueuedActionSchedule> getActionScheduleRegion() {
        return AnalyticsMain.analytics.getGemfireCommunicator().getActionScheduleRegion();
    }

    IActionService getActionService() {
        return ControllerMain.controller.getActionService();
    }

    ControllerInterface getControllerServer() {
        return ControllerMain.controller.getControllerServer();
    }

    ExecutorService getExecutorService() {
        return AnalyticsMain.analytics.getActionScheduleExecutor();
    }

    CapacityService getCapacityService() {
        // Looks up the Spring bean by the name "capacityService" and casts it.
        return (CapacityService) AnalyticsMain.analytics.getCapacitySpringCtxHolder().getBean("capacityService");
    }

    CapacityActionFacade getCapacityActionFacade() {
        return ControllerMain.controller.getCapacityActionFacade();
    }

}
