/*
 * Keeps a cluster-wide cache of policies in a Geode region and recomputes it when changes are
 * reported. The report methods put keyed PolicyCacheUpdate entries into an update region and then
 * notify a shared monitor. A background handler thread waits on that monitor, submits a
 * distributed ComputePolicyTask and waits for it to finish. That task calls computeCacheWrapper,
 * which lets updates settle, takes a distributed lock, rebuilds the policy maps, replaces the
 * region contents and broadcasts notifications from a single-thread executor. The initial load
 * runs the same computation directly, without the settle delay, once the describe task has
 * finished.
 */
package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.alive.common.util.Pair;
import com.galvarex.alive.controller.collector.DistributedTaskDescribe;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IGlobalPersistenceLisenter;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.pkg.MetricAttributeInfo;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.distributedtask.AlreadyRunningException;
import com.vmware.vcops.platform.distributedtask.DistributedTask;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.distributed.DistributedLockService;
import org.apache.log4j.Logger;

public class PolicyCache {
    private static final Logger logger = Logger.getLogger(PolicyCache.class);

    /**
     * Separates the fields of the composite update ids built below, such as
     * AddMetric#adapterKind#resourceKind#T#F#attribute.
     */
    public static final String METRIC_ID_SEPARATOR = "#";
    /**
     * These one-letter flags fill the property and hidden positions of an AddMetric id.
     */
    public static final String IS_PROPERTY = "T";
    public static final String IS_NOT_PROPERTY = "F";
    public static final String IS_HIDDEN = "T";
    public static final String IS_NOT_HIDDEN = "F";

    // Actions to update policy cache
    public static final String ADD_METRIC = "AddMetric";
    /**
     * These prefixes and fixed keys are update-region keys, so repeated reports with the same id
     * overwrite one pending entry instead of adding another.
     */
    public static final String RELOAD_METRICS = "ReloadMetrics";
    public static final String DELETE_METRICS = "DeleteMetrics";
    public static final String REFRESH_ACTION_AUTOMATION = "RefreshActionAutomation";
    /**
     * Marker key that is put in the update region while a computation runs. If it is already
     * present when computeCacheWrapper starts, the cache is rebuilt from scratch.
     */
    public static final String COMPUTATION_IN_ACTION = "ComputationInAction";

    /**
     * The task name is used both to ask the executor whether a computation is in progress and to
     * wait for it to finish.
     */
    private static final String COMPUTE_POLICY_TASK_NAME = ComputePolicyTask.class.getSimpleName();
    private static final String COMPUTATION_LOCK = "policyCacheComputationLock";
    /**
     * lockComputation waits up to this long for the distributed lock and throws a RuntimeException
     * if the wait runs out.
     */
    private static final int computationLockWaitTimeMillis = 600000; // 10 minutes
    // Timeout for waiting for a monitor object, such as policy update distributed map is not empty.
    private static final int monitorObjectWaitTimeMillis = 30000; // 30 seconds
    // 60 seconds. For change requests which arrive at around the same time, the request handler should wait for a short
    // time to make sure all updates are merged to be processed together.
    private static final int maxTimeToDelayComputation = 60000;
    // 1 second. For change requests arriving at about the same time, it is more efficient to merge them together
    // than to process them one by one.
    private static final int cacheComputationDelayTime = 1000;
    
    /**
     * Holds the computed policy maps under a single key. It is empty until the first computation
     * stores them.
     */
    private PolicyRegion  policyRegion;
    /**
     * Pending changes keyed by update id. Its size is polled to decide when a burst of reports has
     * settled.
     */
    private Region<String, PolicyCacheUpdate> policyUpdateRegion;
    private final IGlobalPersistence globalPersistence;
    private final IUserDataService userDataService;
    private final IAdapterKindDescribeDataService describeDataService;
    private final IPolicyService policyCacheService;
    private final DistributedLockService computationLockService;
    private final ExecutorService executorService;
    /**
     * The handler thread waits on this object. The report methods and stop notify it.
     */
    private final Object monitorObject = new Object();
    /**
     * Set by stop and checked by the handler loop each time it wakes.
     */
    private boolean isStopped = false;

    public PolicyCache(IGlobalPersistence globalPersistence,
            IUserDataService userDataService, IAdapterKindDescribeDataService describeDataService,
            IPolicyCacheUpdateNotifier policyCacheUpdateNotifier, Cache cache) {
        this.globalPersistence = globalPersistence;
        this.userDataService = userDataService;
        this.describeDataService = describeDataService;

        // The regions must be looked up before PolicyRetriever is built and before the handler
        // thread starts, because both read them.
        initRegion(cache);
        computationLockService =
                DistributedLockService.create(COMPUTATION_LOCK, CacheFactory.getAnyInstance()
                        .getDistributedSystem());
        PolicyRetriever policyRetriever = new PolicyRetriever(policyRegion, userDataService);
        policyCacheService =
                new PolicyService(globalPersistence, userDataService, policyCacheUpdateNotifier,
                        policyRetriever);
        // A single thread runs broadcast jobs one at a time, in the order computeCache submits
        // them.
        executorService = Executors.newSingleThreadExecutor();

        // The handler starts before the database listener is registered, so notifications that
        // arrive later only need to wake it.
        BaseThread computeCacheRequestHandler = new ComputeCacheRequestHandler();
        computeCacheRequestHandler.start();

        // Let policy cache register DB notification
        globalPersistence.registerNotificationListener(new PolicyChangeListener(
                this.userDataService));
    }

    /**
     * Looks up the two regions by name on the given cache. It does not create them.
     */
    private void initRegion(Cache cache) {
        logger.info("Create policy cache regions:");
        policyRegion =
                new PolicyRegion(cache.<String, PolicyCacheHolder>getRegion(
                        "ANALYTICS_POLICY_REGION"));
        policyUpdateRegion =
                cache.getRegion("ANALYTICS_POLICY_UPDATE_REGION");
    }

    /**
     * Acts only while the policy region is empty. A cache that is already populated is never
     * reloaded here.
     */
    public void loadPolicyCache() {
        if (policyRegion.isEmpty()) {
            logger.info("Load policy cache");

            // Wait for the distributed describe task to finish before computing the cache.
            DistributedTaskExecutor taskExecutor = AnalyticsMain.analytics.getTaskExecutor();
            String distributedTaskName = DistributedTaskDescribe.class.getSimpleName();
            // If the wait fails, the error is only logged and the load still goes ahead.
            try {
                taskExecutor.waitUntilTaskFinishes(distributedTaskName);
            } catch (Exception e1) {
                logger.error("Get exception while waiting for distributed task to finish"
                                     + e1.getMessage(),
                        e1);
            }
            // The region is checked again because another member may have filled it during the
            // wait. Passing true skips the settle delay and makes computeCache start from empty
            // old maps.
            if (policyRegion.isEmpty()) {
                computeCacheWrapper(true);
            }
        }
    }

    /**
     * Requests a full rebuild without computing anything itself. Under the lock it plants the
     * COMPUTATION_IN_ACTION marker. That makes the update region non-empty for the handler and
     * makes the next computeCacheWrapper see reloadCache as true. No notify is sent, so the
     * handler picks this up when its timed wait next expires.
     */
    public void reLoadPolicyCache() {
        boolean computationLock = false;
        try {
            // computationLock is set only after the lock succeeds, so the finally block unlocks
            // only a lock this thread holds.
            lockComputation();
            computationLock = true;

            logger.error("Reload policy cache");
            policyUpdateRegion.put(COMPUTATION_IN_ACTION, new PolicyCacheUpdate());
        } finally {
            if (computationLock) {
                unLockComputation();
            }
        }
    }

    /**
     * Single long-lived thread that turns pending updates into ComputePolicyTask runs. It blocks
     * on each task until it finishes, so runs never overlap from this member.
     */
    private class ComputeCacheRequestHandler extends BaseThread {
        public ComputeCacheRequestHandler() {
            super("ComputeCacheRequestHandler");
        }

        @Override
        public void run() {
            logger.info("ComputeCacheRequestHandler thread started ...");
            DistributedTaskExecutor taskExecutor = AnalyticsMain.analytics.getTaskExecutor();
            DistributedTask computePolicyTask = new ComputePolicyTask();

            while (!isStopped) {
                synchronized (monitorObject) {
                    // Waits while there is nothing to process, while the cache has not had its
                    // initial load (loadPolicyCache does that), or while a compute task is already
                    // running. The timed wait rechecks these conditions every 30 seconds even when
                    // no notify arrives.
                    while (policyUpdateRegion.isEmpty() || policyRegion.isEmpty()
                                   || taskExecutor.isTaskBeingProcessed(COMPUTE_POLICY_TASK_NAME)) {
                        try {
                            monitorObject.wait(monitorObjectWaitTimeMillis);
                        } catch (InterruptedException e) {
                            logger.info("Get interrupt exception");
                        }
                        // Lets stop end the thread promptly from inside the wait instead of after
                        // another pass.
                        if (isStopped) {
                            logger.info("Stop event received");
                            return;
                        }
                    }
                }

                logger.info("Submit a compute policy task to be executed");
                try {
                    // AlreadyRunningException means another computation was started first. The
                    // loop then goes back to waiting until that task is no longer being processed.
                    taskExecutor.execute(computePolicyTask);
                    logger.info("Compute policy task submitted");

                    try {
                        // Blocking here stops the loop from submitting again while the same
                        // pending updates are still being consumed.
                        taskExecutor.waitUntilTaskFinishes(COMPUTE_POLICY_TASK_NAME);
                    } catch (Exception e) {
                        logger.error("Get exception while waiting for computing policy cache task to finish"
                                             + e.getMessage(),
                                e);
                    }
                } catch (AlreadyRunningException e) {
                    logger.info("Compute policy task is already running");
                } catch (Exception e) {
                    logger.error("Exception in update cache, errMsg=" + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Builds one update per metric. For example, adapter kind A, resource kind R, a property that
     * is not hidden and attribute cpu give the id AddMetric#A#R#T#F#cpu. The same metric reported
     * twice maps to one entry.
     */
    public void reportMetricAdd(Set<MetricAttributeInfo> metricAttributeInfos) {
        // id: AddMetric#adapterKind#resourceKind#isProperty#isHidden#attribute
        for (MetricAttributeInfo metricAttributeInfo : metricAttributeInfos) {
            StringBuilder buf = new StringBuilder();
            buf.append(ADD_METRIC).
                    append(METRIC_ID_SEPARATOR).
                    append(metricAttributeInfo.getResourceKindKey().adapterKind).
                    append(METRIC_ID_SEPARATOR).
                    append(metricAttributeInfo.getResourceKindKey().resourceKind).
                    append(METRIC_ID_SEPARATOR);

            if (metricAttributeInfo.getMetricKey().isProperty()) {
                buf.append(IS_PROPERTY).append(METRIC_ID_SEPARATOR);
            } else {
                buf.append(IS_NOT_PROPERTY).append(METRIC_ID_SEPARATOR);
            }

            if (metricAttributeInfo.isHidden()) {
                buf.append(IS_HIDDEN);
            } else {
                buf.append(IS_NOT_HIDDEN);
            }

            buf.append(METRIC_ID_SEPARATOR).append(metricAttributeInfo.getMetricKey()
                    .getAttribute());

            PolicyCacheUpdate policyCacheUpdate =
                    new PolicyCacheUpdate(buf.toString(), PolicyElementType.METRIC_ATTRIBUTE,
                            IGlobalPersistenceLisenter.ChangeType.ADDED);
            logger.debug("Add metric update: " + policyCacheUpdate.toString());
            policyUpdateRegion.put(buf.toString(), policyCacheUpdate);
        }

        // The monitor is notified once, after all entries are in, so the handler wakes for the
        // whole batch.
        triggerCacheComputation();
    }

    /**
     * Queues one ReloadMetrics update per adapter kind. If any described adapter kind declares
     * actions, it also queues a single RefreshActionAutomation update.
     */
    public void reportAdapterDescribed(Set<String> adapterKinds) {
        boolean refreshAlertAutomation = false;
        for (String adapterKind : adapterKinds) {
            // The update id contains the adapter kind only, so that such updates are merged
            // into a single update and only one computation is needed in the cache.
            // id: ReloadMetrics#adapterKind
            String id = RELOAD_METRICS + METRIC_ID_SEPARATOR + adapterKind;
            PolicyCacheUpdate policyCacheUpdate =
                    new PolicyCacheUpdate(id, PolicyElementType.METRIC_ATTRIBUTE,
                            IGlobalPersistenceLisenter.ChangeType.ADDED);
            logger.debug("Reload metric update: " + policyCacheUpdate.toString());
            policyUpdateRegion.put(id, policyCacheUpdate);

            //Refresh the action automation information when adapter kind described.
            AdapterKind actionAdapter = describeDataService.fetchWillNotModify(adapterKind);
            if (actionAdapter.getActions() != null && !actionAdapter.getActions().isEmpty()) {
                refreshAlertAutomation = true;
            }
        }
        //if one of described adapter has action, refresh the action automation information.
        if (refreshAlertAutomation) {
            // A fixed key keeps at most one pending refresh, however many adapter kinds or reports
            // ask for it.
            String id = REFRESH_ACTION_AUTOMATION;
            PolicyCacheUpdate policyCacheUpdate =
                    new PolicyCacheUpdate(id, PolicyElementType.PROBLEM,
                            IGlobalPersistenceLisenter.ChangeType.ADDED);
            logger.debug("Refresh action automation: " + policyCacheUpdate.toString());
            policyUpdateRegion.put(id, policyCacheUpdate);
        }
        triggerCacheComputation();
    }

    /**
     * The DeleteMetrics prefix in the id marks these as removals. The change type passed is ADDED.
     */
    public void reportAdapterKindRemoved(Set<String> adapterKinds) {
        for (String adapterKind : adapterKinds) {
            // id: DeleteMetrics#adapterKind
            String id = DELETE_METRICS + METRIC_ID_SEPARATOR + adapterKind;
            PolicyCacheUpdate policyCacheUpdate =
                    new PolicyCacheUpdate(id, PolicyElementType.METRIC_ATTRIBUTE,
                            IGlobalPersistenceLisenter.ChangeType.ADDED);
            logger.debug("Delete metric update: " + policyCacheUpdate.toString());
            policyUpdateRegion.put(id, policyCacheUpdate);
        }

        triggerCacheComputation();
    }

    /**
     * The id is the bare UUID string, so a later report for the same super metric replaces the
     * earlier one. For example, an add followed by a delete before computation leaves a single
     * DELETED entry.
     */
    public void reportSuperMetricUpdate(Set<UUID> superMetricIds, boolean isDelete) {
        IGlobalPersistenceLisenter.ChangeType changeType =
                IGlobalPersistenceLisenter.ChangeType.ADDED;
        if (isDelete) {
            changeType = IGlobalPersistenceLisenter.ChangeType.DELETED;
        }

        for (UUID superMetricId : superMetricIds) {
            String id = superMetricId.toString();
            PolicyCacheUpdate policyCacheUpdate =
                    new PolicyCacheUpdate(id, PolicyElementType.SUPER_METRIC_ATTRIBUTE,
                            changeType);
            logger.debug("Super metric update: " + policyCacheUpdate.toString());
            policyUpdateRegion.put(id, policyCacheUpdate);
        }

        triggerCacheComputation();
    }

    /**
     * Same scheme as reportSuperMetricUpdate, but tagged CUSTOM_PROFILE. The UUID string is the
     * key, so the last report per profile wins.
     */
    public void reportCustomProfileUpdate(Set<UUID> customProfileIds, boolean isDelete) {
        IGlobalPersistenceLisenter.ChangeType changeType =
                IGlobalPersistenceLisenter.ChangeType.ADDED;
        if (isDelete) {
            changeType = IGlobalPersistenceLisenter.ChangeType.DELETED;
        }

        for (UUID customProfileId : customProfileIds) {
            String id = customProfileId.toString();
            PolicyCacheUpdate policyCacheUpdate =
                    new PolicyCacheUpdate(id, PolicyElementType.CUSTOM_PROFILE, changeType);
            logger.debug("Custom profile update: " + policyCacheUpdate.toString());
            policyUpdateRegion.put(id, policyCacheUpdate);
        }

        triggerCacheComputation();
    }

    /**
     * Filters database notifications by id prefix. Policy ids are queued with a null element type,
     * AlertDefinition ids as PROBLEM and SymptomDefinition ids as SYMPTOM. The change type is kept
     * as given.
     */
    public void reportDBUpdate(Map<String, IGlobalPersistenceLisenter.ChangeType> updates) {
        if (logger.isDebugEnabled()) {
            logger.debug("DB updates: " + updates.toString());
        }

        for (Map.Entry<String, IGlobalPersistenceLisenter.ChangeType> updateMapEntry : updates.entrySet()) {
            String id = updateMapEntry.getKey();
            boolean updatePolicy = false;
            PolicyElementType policyElementType = null;

            // Policy is tested first, so any id beginning with that word is treated as a policy
            // update.
            if (id.startsWith("Policy")) {
                logger.info("Policy update: id=" + id + ", type=" + updateMapEntry.getValue());
                updatePolicy = true;
            } else if (id.startsWith("AlertDefinition")) {
                logger.info("Alert definition update: id=" + id + ", type=" +
                                    updateMapEntry.getValue() + ", updateCount=" + updates.size());
                policyElementType = PolicyElementType.PROBLEM;
            } else if (id.startsWith("SymptomDefinition")) {
                logger.info("Symptom update: id=" + id + ", type=" + updateMapEntry.getValue() +
                                    ", updateCount=" + updates.size());
                policyElementType = PolicyElementType.SYMPTOM;
            }

            // If no policy info, should ignore this notification.
            if (!updatePolicy && policyElementType == null) {
                // Other ids are dropped. The handler is still notified below, but with nothing
                // queued it goes back to waiting.
                continue;
            }

            PolicyCacheUpdate policyCacheUpdate =
                    new PolicyCacheUpdate(id, policyElementType, updateMapEntry.getValue());
            policyUpdateRegion.put(id, policyCacheUpdate);
        }

        triggerCacheComputation();
    }

    /**
     * A single notify is enough, because the handler is the only thread shown waiting on this
     * monitor, and it rechecks its conditions after waking.
     */
    private void triggerCacheComputation() {
        synchronized (monitorObject) {
            monitorObject.notify();
        }
    }

    /**
     * Order matters. The flag must be set before the notify so the woken handler sees it and
     * returns. Shutting down the executor refuses new broadcast jobs, while jobs already queued
     * still run.
     */
    public void stop() {
        logger.info("Stop ComputeCacheRequestHandler thread ...");
        isStopped = true;
        executorService.shutdown();
        synchronized (monitorObject) {
            monitorObject.notify();
        }
    }

    /**
     * Static and serializable so the task can be shipped as a distributed task. Whichever member
     * runs it looks up its local PolicyCache through AnalyticsEngine.
     */
    public static class ComputePolicyTask extends DistributedTask {
        private static final long serialVersionUID = 1L;
        private static final Logger logger = Logger.getLogger(ComputePolicyTask.class);

        public ComputePolicyTask() {
            super(COMPUTE_POLICY_TASK_NAME);
        }

        @Override
        protected void run() {
            logger.info("Compute cache task started ...");
            PolicyCache policyCache = AnalyticsEngine.getPolicyCache();
            // A member whose cache is not set up yet skips the run instead of failing.
            if (policyCache == null) {
                logger.info("Policy cache not initialized");
                return;
            }
            try {
                policyCache.computeCacheWrapper(false);
            } catch (Exception e) {
                logger.error("Compute policy cache failed, errMsg=" + e.getMessage(), e);
            }
        }
    }

    /**
     * Shared by the initial load (isInit true) and distributed task runs (isInit false). Only task
     * runs wait for the update region to settle.
     */
    private void computeCacheWrapper(boolean isInit) {
        if (!isInit) {
            delayCacheComputation();
        }

        boolean computationLock = false;
        try {
            lockComputation();
            computationLock = true;

            boolean reloadCache = false;
            // The marker is already present if reLoadPolicyCache planted it, or if an earlier run
            // threw before removing it. Either way the next computation is a full rebuild.
            if (policyUpdateRegion.containsKey(COMPUTATION_IN_ACTION)) {
                reloadCache = true;
            } else {
                policyUpdateRegion.put(COMPUTATION_IN_ACTION, new PolicyCacheUpdate());
            }
            computeCache(isInit, reloadCache);
            // This removal is not in the finally block. If computeCache throws, the marker stays
            // and the next run reloads fully. An early return from computeCache still reaches this
            // line.
            policyUpdateRegion.remove(COMPUTATION_IN_ACTION);
        } finally {
            if (computationLock) {
                unLockComputation();
            }
        }
    }

    /**
     * Polls the update region size once per second until it stops changing. For example, sizes 3
     * and then 5 keep waiting, while 5 and then 5 stop after that second. The wait always lasts at
     * least one second and ends after about 60 seconds even if reports keep arriving. An interrupt
     * ends it early.
     */
    private void delayCacheComputation() {
        try {
            int updateRegionSize = 0;
            long computationStartTime = System.currentTimeMillis();
            do { // Wait until the update region doesn't change within 1 second, for at most
                //  60 seconds.
                updateRegionSize = policyUpdateRegion.size();
                Thread.sleep(cacheComputationDelayTime);
            } while (updateRegionSize != policyUpdateRegion.size()
                    && ((System.currentTimeMillis() - computationStartTime) < maxTimeToDelayComputation));
        } catch (InterruptedException e) {
            logger.info("Cache computation delay was interrupted.");
        }
    }

    /**
     * On initial load or a forced reload, the old maps stay empty so the resolver builds from
     * nothing. Otherwise it starts from the policies now in the region. The resolver fills the two
     * new maps from persistence, using the update region and the start time.
     */
    private void computeCache(boolean isInit, boolean reloadCache) {
        long cacheUpdateTime = System.currentTimeMillis();
        logger.info("Compute cache started, startTime: " + cacheUpdateTime);

        Map<UUID, Policy> oldPolicyCache = new HashMap<UUID, Policy>();
        Map<UUID, Policy> oldPolicyHelperCache = new HashMap<UUID, Policy>();
        Map<UUID, Policy> newPolicyCache = new HashMap<UUID, Policy>();
        Map<UUID, Policy> newPolicyHelperCache = new HashMap<UUID, Policy>();
        if (!isInit && !reloadCache) {
            oldPolicyCache = policyRegion.getPolicies();
            oldPolicyHelperCache = policyRegion.getHelperPolicies();
        }
        PolicyCacheResolver policyCacheResolver = new PolicyCacheResolver(globalPersistence, userDataService,
                oldPolicyCache, oldPolicyHelperCache, newPolicyCache, newPolicyHelperCache,
                policyUpdateRegion, cacheUpdateTime);
        // A false result abandons the run. The region is left as it was and nothing is broadcast.
        if (!policyCacheResolver.computeCache()) {
            return;
        }

        PolicyResolver policyResolver =
                new PolicyResolver(newPolicyCache, newPolicyHelperCache, null);
        UUID basePolicyId = policyResolver.getBasePolicy().getId();

        UUID oldDefaultPolicyId = getDefaultPolicyId(oldPolicyHelperCache);
        UUID newDefaultPolicyId = getDefaultPolicyId(newPolicyHelperCache);
        // The default id is kept only when it differs from the old one, so a non-null value means
        // the default policy changed. For example, old A and new A give null, while old A and new
        // B give B. With empty old maps, any default present gives its id.
        if (oldDefaultPolicyId != null && oldDefaultPolicyId.equals(newDefaultPolicyId)) {
            newDefaultPolicyId = null;
        }

        Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> policyCacheUpdateInfo = new HashMap<UUID, Map<PolicyElementType, Set<ResourceKindKey>>>();
        boolean isEffectiveGroupPolicyChanged = false;
        // Per-policy content diffs and the group-policy change flag are computed only outside the
        // initial load. On init they stay empty and false.
        if (!isInit) {
            PolicyContentUpdateResolver policyContentUpdateResolver =
                    new PolicyContentUpdateResolver(basePolicyId, oldPolicyCache, oldPolicyHelperCache,
                            newPolicyCache, newPolicyHelperCache);
            policyCacheUpdateInfo = policyContentUpdateResolver.getUpdateInfo();
            logger.debug("policy update: " + policyCacheUpdateInfo.toString());
            GroupPolicyResolver groupPolicyResolver = new GroupPolicyResolver();
            isEffectiveGroupPolicyChanged =
                    groupPolicyResolver.isEffectiveGroupPolicyChanged(oldPolicyCache.values(),
                            newPolicyCache.values());
            logger.debug("isEffectiveGroupPolicyChanged: " + isEffectiveGroupPolicyChanged);
        }

        // The region is replaced before the broadcast so members reacting to a notification read
        // the new policies.
        updatePolicyRegion(newPolicyCache, newPolicyHelperCache);

        // Broadcast policy cache update after policy region is changed.
        broadcastPolicyCacheUpdate(isInit, policyCacheUpdateInfo,
                isEffectiveGroupPolicyChanged, newDefaultPolicyId);

        logger.info("Compute cache finished, it takes "
                            + ((System.currentTimeMillis() - cacheUpdateTime))
                            + " milli seconds");
    }

    /**
     * Returns the id of the first helper policy flagged as default, or null when none is flagged
     * or the map is empty.
     */
    private UUID getDefaultPolicyId(Map<UUID, Policy> policyHelperCache) {
        for (Policy policy : policyHelperCache.values()) {
            if (policy.isDefaultPolicy()) {
                return policy.getId();
            }
        }

        return null;
    }

    /**
     * Sends the notifications asynchronously on the executor, so computeCache returns and the lock
     * is released without waiting for remote calls. Each call runs the named
     * IPolicyCacheUpdateNotifier function on the ANALYTICS_GROUP members. An exception stops the
     * remaining calls of that run and is logged.
     */
    private void broadcastPolicyCacheUpdate(final boolean isInit,
            final Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> update,
            final boolean isEffectiveGroupPolicyChanged, final UUID defaultPolicyId) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isInit) {
                        if (!update.isEmpty()) {
                            // Each broadcast of content updates carries a fresh random id
                            // alongside the update map.
                            UUID updateId = UUID.randomUUID();
                            String functionFullName =
                                    IPolicyCacheUpdateNotifier.class.getSimpleName()
                                            + ".sendPolicyCacheUpdateNotification";
                            GemfireFunctionExecutor.onMembers(functionFullName,
                                    "ANALYTICS_GROUP", null, new Object[]{update, updateId});
                        }

                        // Sent when the effective group policy changed or the default changed. The
                        // flag tells receivers which of the two applies.
                        if (isEffectiveGroupPolicyChanged || defaultPolicyId != null) {
                            String functionFullName =
                                    IPolicyCacheUpdateNotifier.class.getSimpleName()
                                            + ".sendEffectiveGroupPolicyChangedNotification";
                            boolean isDefaultPolicyChanged = (defaultPolicyId != null);
                            GemfireFunctionExecutor.onMembers(functionFullName,
                                    "ANALYTICS_GROUP", null,
                                    new Object[]{isDefaultPolicyChanged});
                        }
                    }

                    // Outside the isInit check, so an initial load that finds a default policy
                    // still announces it.
                    if (defaultPolicyId != null) {
                        String functionFullName =
                                IPolicyCacheUpdateNotifier.class.getSimpleName()
                                        + ".sendDefaultPolicyChangedNotification";
                        GemfireFunctionExecutor.onMembers(functionFullName,
                                "ANALYTICS_GROUP", null, new Object[]{defaultPolicyId});
                    }
                } catch (Exception e) {
                    logger.error("Failed to broadcast policy cache update, err=" + e.getMessage(),
                            e);
                }
            }
        });
    }

    /**
     * Stores both maps as one holder under a single key, replacing the previous pair in one put.
     */
    private void updatePolicyRegion(Map<UUID, Policy> newPolicyCache,
            Map<UUID, Policy> newPolicyHelperCache) {
        logger.info("Update policy region");
        policyRegion.setPolicyRegion(newPolicyCache, newPolicyHelperCache);
        logger.debug("Done update policy region");
    }

    public IPolicyService getPolicyCacheService() {
        return policyCacheService;
    }

    /**
     * The -1 lease time means the lock does not expire on its own and is held until
     * unLockComputation. Callers must set their held flag only after this returns, since a timeout
     * throws.
     */
    private void lockComputation() {
        boolean computationLock = computationLockService.lock(COMPUTATION_LOCK,
                                                              computationLockWaitTimeMillis, -1);
        if (!computationLock) {
            throw new RuntimeException("Wait to get computation lock timeout");
        }
    }

    private void unLockComputation() {
        computationLockService.unlock(COMPUTATION_LOCK);
    }

    /**
     * Wraps the raw region so that both policy maps live in one PolicyCacheHolder under
     * POLICY_CACHE_REGION_KEY. Reads return empty maps until the first computation has stored the
     * holder.
     */
    public class PolicyRegion {
        public static final String POLICY_CACHE_REGION_KEY = "policyCacheRegion";
        private Region<String, PolicyCacheHolder> policyRegion;

        public PolicyRegion(Region<String, PolicyCacheHolder> policyRegion) {
            this.policyRegion = policyRegion;
        }

        public boolean isEmpty() {
            return policyRegion.isEmpty();
        }

        /**
         * When no holder is stored yet, the pair is returned with neither side set.
         */
        public Pair<Map<UUID, Policy>, Map<UUID, Policy>> getPolicyAndHelperPolicyMapPair() {
            Pair<Map<UUID, Policy>, Map<UUID, Policy>> resultPair =
                    new Pair<Map<UUID, Policy>, Map<UUID, Policy>>();
            PolicyCacheHolder policyCacheHolder = policyRegion.get(POLICY_CACHE_REGION_KEY);
            if (policyCacheHolder != null) {
                resultPair.setfirst(policyCacheHolder.getPolicies());
                resultPair.setsecond(policyCacheHolder.getHelperPolicies());
            }
            return resultPair;
        }

        /**
         * Returns the holder's map itself, or an immutable empty map when nothing is stored.
         */
        public Map<UUID, Policy> getPolicies() {
            PolicyCacheHolder policyCacheHolder = policyRegion.get(POLICY_CACHE_REGION_KEY);
            if (policyCacheHolder != null) {
                return policyCacheHolder.getPolicies();
            }
            return Collections.emptyMap();
        }

        public Map<UUID, Policy> getHelperPolicies() {
            PolicyCacheHolder policyCacheHolder = policyRegion.get(POLICY_CACHE_REGION_KEY);
            if (policyCacheHolder != null) {
                return policyCacheHolder.getHelperPolicies();
            }
            return Collections.emptyMap();
        }

        /**
         * Private, but the enclosing PolicyCache can call it through updatePolicyRegion because
         * this is an inner class.
         */
        private void setPolicyRegion(Map<UUID, Policy> policies,
                Map<UUID, Policy> helperPolicies) {
            policyRegion.put(POLICY_CACHE_REGION_KEY,
                    new PolicyCacheHolder(policies, helperPolicies));
        }
    }
}
