/*
 * Loads the analytics caches for resources on this node as a long-running distributed task. The
 * first run waits for a solution-upgrade flag file to go away. It then loads the definition,
 * policy and assignment caches. Next it loads the caches of every auto-startable resource not yet
 * loaded, in portions with one retry, and sends start and finish events carrying statistics. Later
 * runs, except in historic modes, poll a shared region every five seconds. They load the requested
 * resource ids, or all not-loaded resources after a new-slice marker or about 30 idle minutes. The
 * isLoaded flag decides whether tracers and statistics are still collected, and update() publishes
 * each state change.
 */
package com.vmware.vcops.analytics.distributedtask;

import static com.galvarex.alive.common.PlatformConstants.ResourceCacheAction.LOAD;

import com.galvarex.alive.common.PlatformConstants.ResourceCacheAction;
import com.galvarex.alive.common.util.CommonConstants.ResourceStateEnum;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.alive.controller.DescribeStatusChecker;
import com.galvarex.alive.controller.collector.DistributedTaskDescribe;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.analytics.alertdef.AlertDefinitionCache;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.recommendation.RecommendationCache;
import com.vmware.vcops.analytics.symptomdef.PolicyBadgeSettingCache;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.event.common.AnalyticsCacheLoadEvent;
import com.vmware.vcops.platform.api.event.common.PlatformOperationEvent;
import com.vmware.vcops.platform.api.model.common.info.LDUPlatformStartupInfo.AnalyticsStartupInfo.AnalyticsCacheLoadInfo;
import com.vmware.vcops.platform.api.model.common.result.AnalyticsInstances;
import com.vmware.vcops.platform.api.model.common.result.AnalyticsInstances.AnalyticsInstance;
import com.vmware.vcops.platform.api.model.common.result.DistributedTasksResult.DistributedTaskInfo;
import com.vmware.vcops.platform.api.model.common.result.LoadAnalyticsCacheInfo;
import com.vmware.vcops.platform.api.statistics.analytics.LoadCacheStatistics;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.ResourceShardState;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.analytics.model.result.LoadCacheResult;
import com.vmware.vcops.platform.common.sharding.IResourceShardNameCache;
import com.vmware.vcops.platform.distributedtask.DistributedTask;
import com.vmware.vcops.platform.distributedtask.DistributedTask.DistributedTaskState.Status;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import org.apache.geode.cache.CacheClosedException;
import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

public class DistributedTaskLoadAnalyticsCache extends DistributedTask {
    private static final long serialVersionUID = -5808846803088968461L;
    /**
     * Cap per analytics instance for one portion; with 3 instances a portion holds up to 15000
     * resources.
     */
    private static final int RESOURCE_PORTION_SIZE = 5000;
    private static final long LOAD_RESOURCE_CACHE_TIMEOUT = 5000L; // 5 sec
    /**
     * Counts idle polls of LOAD_RESOURCE_CACHE_TIMEOUT each, so 360 polls of 5 s add up to the 30
     * minutes before a full not-loaded check is forced.
     */
    private static final long NOT_LOADED_RESOURCES_POLL_COUNTER = 360L; // 30 minutes
    /**
     * Region key used as a wake-up marker; loadResourceCaches only loads keys above zero, so this
     * marker and the one below are never treated as resources.
     */
    private static final int NEW_SLICE_STARTED_IDENTIFIER = -1;
    /**
     * Marker key present in the region only while run() is performing a load; it is removed in a
     * finally block and again at the start of each run.
     */
    public static final int RESOURCE_CACHE_LOAD_IN_PROGRESS_IDENTIFIER = NEW_SLICE_STARTED_IDENTIFIER - 1;

    private static final Logger logger = Logger.getLogger(DistributedTaskLoadAnalyticsCache.class);
    // describe should complete within this time, else it will be assumed that it is successful
    // and continue with caching
    public static final long DESCRIBE_TIMEOUT_MILLIS = 30 * 60 * 1000L; // 30 minutes
    /**
     * With the 30 minute timeout this allows at most 180 polls of the describe task.
     */
    public static final long DESCRIBE_CHECK_RETRY_MILLIS = 10 * 1000L; // 10 sec
    /**
     * Tracers gathered only while isLoaded is false, then handed to the finish event and to
     * getDistributedTaskInfo.
     */
    private List<PlatformTracer> traces;
    /**
     * Accumulated only on the first-time load path, because portion statistics are merged only
     * when a parent tracer is passed.
     */
    private LoadCacheStatistics totalStatistics;
    /**
     * Per analytics instance statistics keyed by instance name; a TreeMap keeps the names sorted.
     */
    private TreeMap<String,LoadCacheStatistics> statistics;
    private long rebalanceDuration;
    private long loadingDuration;
    /**
     * Volatile because isInitialized and getDistributedTaskInfo may read it from threads other
     * than the one running run().
     */
    private volatile boolean isLoaded = false;
    private volatile boolean miscCacheLoadStarted = false;
    
    // Region holding the resource ids whose caches are to be loaded, plus the marker identifiers.
    private transient Region<Integer, ResourceCacheAction> resourcesToLoadRegion = null;
    
    /**
     * loadingDuration keeps its default of 0 until the first load completes.
     */
    public DistributedTaskLoadAnalyticsCache() {
        super(DistributedTaskLoadAnalyticsCache.class.getSimpleName());
        traces = new ArrayList<PlatformTracer>();
        totalStatistics = new LoadCacheStatistics();
        statistics = new TreeMap<String,LoadCacheStatistics>();
        rebalanceDuration = 0L;
    }
    
    /**
     * Returns true at once when the flag file is absent. Otherwise it checks the file once per
     * second, using the stop-event wait as the sleep. It returns true as soon as the file
     * disappears and false if a stop event arrives first.
     */
    private boolean waitForSolutionUpgrade() {
        // 1. Check if _wait_for_solution_upgrade file presents in conf folder
        File file = new File(System.getProperty("ANALYTICS_CONF") + File.separator +
                "_wait_for_solution_upgrade");
        if (!file.exists()) {
            return true;
        }
        // 2. Wait until flag file is deleted or a stop event arrives
        int cnt = 0;
        logger.log(CustomLogLevel.information,
                "Analytics is waiting for solution to be upgraded...");
        // Each pass waits up to one second; the loop ends, and the method returns false, only when
        // the stop-event wait reports true.
        while (!waitForStopEvent(1000L)) {
            if (!file.exists()) {
                logger.log(CustomLogLevel.information,
                        "Resuming resource loading, solution is upgraded.");
                return true;
            }
            cnt++;
            // The counter advances once per second, so this progress message appears about once a
            // minute.
            if (cnt % 60 == 0) {
                logger.info("Waiting for solution to be upgraded...");
            }
        }
        logger.info("Analytics is stopping.");
        return false;
    }

    @Override
    protected void run() {
        assert AnalyticsMain.analytics != null;

        resourcesToLoadRegion = AnalyticsMain.analytics.getGemfireCommunicator().getToLoadResources();
        // Clears an in-progress marker left behind by an earlier run, so the region does not
        // report a load that is no longer running.
        resourcesToLoadRegion.remove(RESOURCE_CACHE_LOAD_IN_PROGRESS_IDENTIFIER);

        // Load resource caches for the first time
        if (!isLoaded) {
            // A stop during the upgrade wait ends the task with isLoaded still false, so the next
            // run starts the first-time load again.
            if (!waitForSolutionUpgrade())
                return;
            loadingDuration = 0L;
            long startTime = System.currentTimeMillis();
            loadResourceCachesFirstTime();
            loadingDuration = System.currentTimeMillis() - startTime;
            // isLoaded is set before update() so the published state already shows completion;
            // from here on no tracers or portion statistics are collected.
            isLoaded = true;
            update(); // notify gemfire that resources have been loaded
            DescribeStatusChecker.check();
            // In historic modes no further background loading is done.
            AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics
                    .getAnalyticsConfiguration();
            if(analyticsConfiguration.isHistoricViewModeEnabled() || analyticsConfiguration.isHistoricMode())
                return;
        }

        int i = 0;
        // The loop goes on while the wait returns -1 after the 5 s timeout; any other return value
        // ends the loop and the task.
        while (waitForAnyEvent(LOAD_RESOURCE_CACHE_TIMEOUT) == -1) {
            // Counts idle polls; only the new-slice and full-check branches reset it, so a stream
            // of requested loads does not postpone the 30 minute check.
            i++;
            try {
                Set<Integer> resIdsToLoad = AnalyticsEngine.getRegionKeySet(resourcesToLoadRegion);
                // Load when resources were requested or the poll counter has run out.
                if ((resIdsToLoad != null && !resIdsToLoad.isEmpty()) || i >= NOT_LOADED_RESOURCES_POLL_COUNTER) {
                    try {
                        // denote we are in preheat/reload state
                        AnalyticsMain.analytics.getInitParam().dtClient.enableDTObjectsCache();
                        // The in-progress marker is set before any loading and removed in the
                        // finally block, even when loading throws.
                        resourcesToLoadRegion.put(RESOURCE_CACHE_LOAD_IN_PROGRESS_IDENTIFIER, LOAD);
                        // The new-slice marker takes priority over requested ids, because the full
                        // not-loaded load covers them. The rebalance runs only after that load
                        // finishes.
                        if (resourcesToLoadRegion.containsKey(NEW_SLICE_STARTED_IDENTIFIER)) {
                            // fetch all resources for which caches are not loaded
                            resourcesToLoadRegion.remove(NEW_SLICE_STARTED_IDENTIFIER);
                            logger.info("A new slice was started, checking for not loaded resources and triggering rebalance...");
                            i = 0;
                            loadAllNotLoadedResources();
                            rebalanceResourceCacheRegion();
                        } else if (resIdsToLoad != null && !resIdsToLoad.isEmpty()) {
                            // load the caches for the resources requested in the region
                            loadResourceCaches(resourcesToLoadRegion, null);
                        } else {
                            logger.info("Triggering cache load of all monitoring resources for which caches for are not loaded");
                            i = 0;
                            loadAllNotLoadedResources();
                        }
                    } finally {
                        // set back to normal operating state
                        AnalyticsMain.analytics.getInitParam().dtClient.clearDTObjectsCache();
                        resourcesToLoadRegion.remove(RESOURCE_CACHE_LOAD_IN_PROGRESS_IDENTIFIER);
                    }
                }

            } catch (CacheClosedException e) {
                    logger.error("Stopping the DistributedTaskLoadAnalyticsCache: Gemfire cache has been closed: " + ExceptionUtils.getMessage(e), e);
                    break;
            } catch (Exception e) { // keep on retrying in case of any other exceptions...
                String msg = "Exception was thrown during resource load: " + ExceptionUtils.getMessage(e);
                logger.error(msg, e);
            }
        }
    }

    /**
     * Must run before any resource cache load, because loadConditionAndBadgeSettingsCache looks up
     * each resource's policy in AlertSymptomAssignmentPartitionedCache, which is filled at the end
     * of this method. The caches are loaded in a fixed sequence and each step is timed into
     * miscTracer.
     */
    private void loadMiscCaches() {
        final AnalyticsCacheLoadInfo cacheLoadInfo = AnalyticsMain.analytics.startupInfo.analyticsCacheLoadInfo;
        PlatformTracer miscTracer = new PlatformTracer("loadMiscCaches");
        PlatformTracer describeTracer = new PlatformTracer("waitForDescribeToComplete");
        waitForDescribeToComplete();
        // The flag is raised only after describe has finished or timed out, and update() publishes
        // it to other members.
        miscCacheLoadStarted = true;
        update();// notify gemfire that the cache load started
        // The describe tracer is ended here, so its time also covers the update() call above.
        miscTracer.add(describeTracer.end());
        PlatformTracer symptomDefinitionTracer = new PlatformTracer("SymptomDefinitionCache");
        SymptomDefinitionCache.getInstance().loadCache();
        miscTracer.add(symptomDefinitionTracer.end());
        logger.info("Loading symptom definition cache finished in " + symptomDefinitionTracer.execTime + " ms");
        PlatformTracer alertDefinitionTracer = new PlatformTracer("AlertDefinitionCache");
        AlertDefinitionCache.getInstance().loadCache();
        miscTracer.add(alertDefinitionTracer.end());
        logger.info("Loading alert definition cache finished in " + alertDefinitionTracer.execTime + " ms");
        PlatformTracer recommendationTracer = new PlatformTracer("RecommendationCache");
        RecommendationCache.getInstance().loadCache();
        miscTracer.add(recommendationTracer.end());
        logger.info("Loading recommendation cache finished in " + recommendationTracer.execTime + " ms");
        PlatformTracer policyTracer = new PlatformTracer("loadPolicyCache");
        AnalyticsEngine.loadPolicyCache();
        miscTracer.add(policyTracer.end());
        logger.info("Loading policy cache finished in " + policyTracer.execTime + "ms");
        PlatformTracer systemAttributeTracer = new PlatformTracer("loadSystemAttributeKeysCache");
        AnalyticsEngine.loadSystemAttributeKeysCache();
        miscTracer.add(systemAttributeTracer.end());
        logger.info("Loading system attribute cache finished in " + systemAttributeTracer.execTime + "ms");
        PlatformTracer policyAssignmentTracer = new PlatformTracer("initPolicyAssignmentCache");
        AnalyticsEngine.initPolicyAssignmentCache();
        miscTracer.add(policyAssignmentTracer.end());
        logger.info("Effective policy computation finished in " + policyAssignmentTracer.execTime + "ms");
        PlatformTracer alertSymptomAssignmentTracer = new PlatformTracer("AlertSymptomAssignmentPartitionedCache");
        AlertSymptomAssignmentPartitionedCache.getInstance().loadCache(alertSymptomAssignmentTracer);
        miscTracer.add(alertSymptomAssignmentTracer.end());
        logger.info("Loading alert symptom assignment cache finished in " + alertSymptomAssignmentTracer.execTime + "ms");
        // loadResourceCachesFirstTime sets this tracer before calling here, so on that path the
        // misc timing is attached to the first-load trace.
        if (cacheLoadInfo.tracer != null) {
            cacheLoadInfo.tracer.add(miscTracer.end());
        }
    }

    /**
     * Blocks until the describe task has finished or failed, or the describe timeout has passed.
     */
    private void waitForDescribeToComplete() {
        // When the controller task region does not exist, there is nothing to wait for and loading
        // continues at once.
        Region<String, DistributedTask> controllerTasksRegion = AnalyticsMain.analytics.getInitParam().gemfireCache.getRegion("CONTROLLER_DISTRIBUTED_TASK_REGION");
        if (controllerTasksRegion != null) {
            long elapsedTime = 0L;
            while (elapsedTime < DESCRIBE_TIMEOUT_MILLIS) {
                // The describe task is stored under its class's simple name; a missing task or
                // state counts as not finished.
                DistributedTask task = controllerTasksRegion.get(DistributedTaskDescribe.class.getSimpleName());
                if (task != null && task.getState() != null &&
                        (task.getState().getStatus() == Status.FINISHED || task.getState().getStatus() == Status.FAILED)) {
                    // Describe process is complete now
                    return;
                } else {
                    try {
                        // Only the sleep time is added to elapsedTime, so the timeout counts polls
                        // rather than wall-clock time spent in get().
                        Thread.sleep(DESCRIBE_CHECK_RETRY_MILLIS);
                        logger.warn("Describe process has not finished yet. So, blocking cache loading "+
                                "and till that time, inorder to get the latest definition changes from updated describe files");
                        elapsedTime += DESCRIBE_CHECK_RETRY_MILLIS;
                    } catch (InterruptedException ie) {
                        // interrupted, stop waiting
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs the first full load: start event, misc caches, not-loaded resource caches with retry,
     * then a FINISHED or FAILED event carrying the statistics and traces.
     */
    private void loadResourceCachesFirstTime() {
        logger.info("Resource loading started for the first time...");

        // fire an event announcing the start of the caching process
        AnalyticsMain.analytics.getInitParam().platformEventSender.send(
                new AnalyticsCacheLoadEvent(PlatformOperationEvent.State.STARTED));

        final AnalyticsCacheLoadInfo cacheLoadInfo = AnalyticsMain.analytics.startupInfo.analyticsCacheLoadInfo;
        cacheLoadInfo.tracer = new PlatformTracer("DistributedTaskLoadResourceCachesFirstTime");
        long startTime = System.currentTimeMillis();
        loadMiscCaches();
        List<Integer> resourceIds = getNotLoadedResourceIds(cacheLoadInfo.tracer);
        // Records the number requested before any retry, while loadedResourcesCount is built up
        // portion by portion in calculatePortionStatistics.
        totalStatistics.resourcesToLoadCount = resourceIds.size();
        boolean done = loadResourceCachesWithRetry(resourceIds, cacheLoadInfo.tracer);
        //clear the cached gemfire region data now that does change during cache load
        AnalyticsMain.analytics.getInitParam().dtClient.clearDTObjectsCache();
        totalStatistics.duration = System.currentTimeMillis() - startTime;
        // FAILED only when loadResourceCachesWithRetry reports that no resource was loaded; a
        // partial load still counts as FINISHED.
        final PlatformOperationEvent.State state = done ? PlatformOperationEvent.State.FINISHED :
                PlatformOperationEvent.State.FAILED;
        // The tracer is ended before the event is built so the failure result and the event carry
        // its final timing.
        cacheLoadInfo.tracer.end();
        final AnalyticsCacheLoadEvent analyticsCacheLoadEvent;
        if (state == PlatformOperationEvent.State.FAILED) {
            PlatformError platformError = new PlatformError("DistributedTaskLoadAnalyticsCache failed to load " +
                "resources for the first time.",
                LocalizedMsg._tr("Resource caches loading task failed."),
                Integer.valueOf(117));
            PlatformResult platformResult = new PlatformResult(platformError, cacheLoadInfo.tracer);
            analyticsCacheLoadEvent = new AnalyticsCacheLoadEvent(state, totalStatistics, statistics, traces,
                    platformResult);
        } else {
            analyticsCacheLoadEvent = new AnalyticsCacheLoadEvent(state, totalStatistics, statistics, traces);
        }
        AnalyticsMain.analytics.getInitParam().platformEventSender.send(analyticsCacheLoadEvent);
        logger.log(CustomLogLevel.information, "Resource loading completed in " + totalStatistics.duration + "ms");
    }

    /**
     * Groups the resource kinds by policy id so that each of the two caches is loaded once for the
     * whole batch. Example: resources of kind A and B under policy P and kind A under policy Q
     * give {P:{A,B}, Q:{A}}. Resources without a resource key are skipped with a warning, and
     * resources without a cached policy id are skipped silently.
     */
    private void loadConditionAndBadgeSettingsCache(Collection<Integer> resourceIds, PlatformTracer parentTracer) {

        PlatformTracer tracer = new PlatformTracer("loadConditionAndBadgeSettingsCache");
        //Make a map of policyId vs set of related ResourceKindKeys, so that cache is loaded in single batch instead of multiple partial batches
        HashMap<UUID, HashSet<ResourceKindKey>> resRKs = new HashMap<>();

        IResourceDataCachingService resourceDataCachingService = AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService();
        for (Integer resId : resourceIds) {
            ResourceKey rk = resourceDataCachingService.getResourceKeyByIntegerId(resId);
            if (rk == null) {
                logger.warn("Failed to find resource key for resource "+ resId);
                continue;
            }
            ResourceKindKey rkk = new ResourceKindKey(rk.getAdapterKind(), rk.getResourceKind());
            UUID policyId = AlertSymptomAssignmentPartitionedCache.getInstance().getPolicyIdForResourceFromCache(resId);
            if (policyId != null) {
                HashSet<ResourceKindKey> rkks = resRKs.get(policyId);
                if (rkks == null) {
                    rkks = new HashSet<>();
                    resRKs.put(policyId, rkks);
                }
                rkks.add(rkk);
            }
        }
        PolicyBadgeSettingCache.getInstance().loadCache(resRKs);
        SymptomConditionCache.getInstance().loadCache(resRKs);

        // Timing is recorded only during the first load; later loads pass no tracer or run after
        // isLoaded is set.
        if (parentTracer != null && !isLoaded) {
            parentTracer.add(tracer.end());
        }
    }

    /**
     * Trigger the cache rebalance
     */
    private void rebalanceResourceCacheRegion() {
        // The duration is recorded even when the rebalance is interrupted or cancelled, and
        // update() then publishes it.
        long startTime = System.currentTimeMillis();
        try {
            // Trigger gemfire rebalance.
            AnalyticsMain.analytics.getGemfireCommunicator().rebalanceResourceCaches();
        } catch (CancellationException | InterruptedException e) {
            logger.info("rebalancing interrupted.");
        }
        rebalanceDuration = System.currentTimeMillis() - startTime;
        update(); // notify gemfire of the rebalance duration
    }

    /**
     * Passes no tracer, so these background loads add nothing to the load statistics.
     */
    private void loadAllNotLoadedResources() {
        List<Integer> notLoadedIds = getNotLoadedResourceIds(null);
        if (!notLoadedIds.isEmpty()) {
            loadResourceCachesWithRetry(notLoadedIds, null);
        }

   }

    /**
     * @return true if resource cache(s) were loaded successfully. False if none of them was loaded.
     */
    private boolean loadResourceCachesWithRetry(List<Integer> resourceIds, PlatformTracer parentTracer) {
        // Loads the condition and badge settings first, then all ids as LOAD actions, then retries
        // the failed ones once. Example: 10 ids with 4 failures and then 4 again still return
        // true. Only when all 10 fail on the retry does it return false. An empty list returns
        // true.
        boolean done = true;
        // before loading resources, we have to ensure that the badge and condition settings cache is also loaded
        loadConditionAndBadgeSettingsCache(resourceIds, parentTracer);

        int totalResourceCount = resourceIds.size();
        logger.info("Loading " + resourceIds.size() + " resource caches...");
        Map<Integer, ResourceCacheAction> resourceIdMap = new HashMap<>(resourceIds.size());
        for (Integer resourceId : resourceIds) {
            resourceIdMap.put(resourceId, LOAD);
        }
        Map<Integer, ResourceCacheAction> failedResourceIds = loadResourceCaches(resourceIdMap, parentTracer);
        if (!failedResourceIds.isEmpty()) {
            logger.info("Retrying to load cache for failed resources (count=" + failedResourceIds.size() + ")");
            failedResourceIds = loadResourceCaches(failedResourceIds, parentTracer);
            // Compared with the original count, so any single successful resource keeps done true.
            if (failedResourceIds.size() == totalResourceCount) {
                // Return an error - none of the resources were loaded
                logger.error("Analytics resource cache load failed. None of the resources were loaded.");
                done = false;
            }
        }
        return done;
    }
    
    /**
     * Retrieve all resource ids to be loaded
     */
    private List<Integer> getNotLoadedResourceIds(PlatformTracer parentTracer) {
        logger.info("Getting not loaded resource IDs...");
        PlatformTracer tracer = new PlatformTracer("getNotLoadedResourceIds");
        List<Integer> result = getAutoStartableResources();
        filterAlreadyLoadedResources(result);
        if (parentTracer != null) {
            parentTracer.add(tracer.end());
        }
        logger.info("There are " + result.size() + " not loaded resources");
        return result;
    }
    
    /**
     * Filter out those resources whose caches are already loaded
     */
    private void filterAlreadyLoadedResources(final List<Integer> result) {
        // When no loaded-resource set is available, nothing is removed and every auto-startable
        // resource is reloaded.
        Set<Integer> keySet = AnalyticsEngine.getExistingResourceIds();
        if (keySet != null) {
            int size = keySet.size();
            if (logger.isDebugEnabled()) {
                logger.debug("There are " + size + " loaded resources");
            }
            result.removeAll(keySet);
        }
    }

    /**
     * Get autostartable resources
     */
    private List<Integer> getAutoStartableResources() {
        IResourceShardNameCache resourceShardNameCache = AnalyticsMain.analytics.getDataServiceContainer().getResourceShardNameCache();
        Map<Integer, List<ResourceShardState>> map = resourceShardNameCache.getResourceShardsRegion();

        List<Integer> result = new ArrayList<>(map.keySet());
        if (logger.isDebugEnabled()) {
            logger.debug("There are " + result.size() + " resources in shard mapping");
        }
        Set<ResourceStateEnum> interestedStates = ResourceStateEnum.getAutoStartableStates();
        IResourceDataCachingService localResourceDataCachingService = AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService();
        Iterator<Integer> resultIterator = result.iterator();
        while (resultIterator.hasNext()) {
            Integer resourceId = resultIterator.next();
            if (!localResourceDataCachingService.hasState(resourceId, interestedStates, false)) {
                resultIterator.remove();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("There are " + result.size() + " autostartable resources");
        }
        return result;
    }

    /**
     * @return a map of failed resource ids and their actions
     */
    private Map<Integer, ResourceCacheAction> loadResourceCaches(final Map<Integer, ResourceCacheAction> resourceIdsOrig,
            PlatformTracer parentTracer) {
        final Map<Integer, ResourceCacheAction> failedResources = new HashMap<>(resourceIdsOrig.size());
        int portion = 1;
        Map<Integer, ResourceCacheAction> resourceIds = new HashMap<>(resourceIdsOrig);
        while (resourceIds.size() > 0 && !checkForAnyEvent()) {
            AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
            final AnalyticsInstances analyticsInstances = analyticsClient.getAnalyticsInstances();
            if (analyticsInstances.getTracer() != null && !isLoaded) {
                traces.add(analyticsInstances.getTracer());
                if (parentTracer != null) {
                    parentTracer.add(analyticsInstances.getTracer());
                }
            }
            // Falls back to one instance when none are reported, so a portion is never empty for
            // lack of instances.
            int analyticsCount = 1;
            List<AnalyticsInstance> instances = analyticsInstances.getAnalyticsInstances();
            if (instances != null && !instances.isEmpty()) {
                analyticsCount = instances.size();
            }
            int maxAllowedCount = RESOURCE_PORTION_SIZE * analyticsCount;
            int resourceCount = resourceIds.size() > maxAllowedCount ? maxAllowedCount : resourceIds.size();
            Map<Integer, ResourceCacheAction> currentPortion = new HashMap<>(resourceCount);
            Iterator<Entry<Integer, ResourceCacheAction>> it = resourceIds.entrySet().iterator();
            // Marker entries with non-positive keys are taken and removed but not loaded, yet they
            // count toward the portion size; a region holding the in-progress marker and 3 ids
            // yields a portion of 3.
            for (int i = 0; i < resourceCount && it.hasNext(); i++) {
                Entry<Integer, ResourceCacheAction> entry = it.next();
                Integer resourceId = entry.getKey();
                // We skip to load cache for the identifier resource id
                if (resourceId > 0) {
                    currentPortion.put(resourceId, entry.getValue());
                }
                it.remove();
            }

            int portionSize = currentPortion.size();
            if (portionSize > 0) {
                logger.info("Loading portion #" + portion + " (ResCount=" + portionSize + ")...");
                LoadCacheResult result = analyticsClient.loadResourceCaches(currentPortion);
                logger.info("Finished loading portion #" + portion++ + " (ResCount=" + portionSize + ")");

                // Publishes progress after each portion so other members see the task advancing.
                update();// notify gemfire that the portion is loaded

                // A complete failure marks the whole portion as failed; otherwise only the ids
                // reported by the result are kept, each with its original action.
                if (result.isFailedCompletely()) {
                    logger.warn("Loading resource portion failed: " + result.getErrorMessage());
                    failedResources.putAll(currentPortion);
                } else {
                    Set<Integer> failedResourceIds = result.getFailedLoadResources();
                    for (Integer resourceId : failedResourceIds) {
                        ResourceCacheAction action = currentPortion.get(resourceId);
                        assert action != null;
                        failedResources.put(resourceId, action);
                    }
                }

                if (result.getTracer() != null && !isLoaded) {
                    traces.add(result.getTracer());
                    if (parentTracer != null) {
                        parentTracer.add(result.getTracer());
                    }
                }
                // Statistics are merged only when a tracer was passed, which in this class happens
                // only on the first-time load path.
                if (parentTracer != null) {
                    calculatePortionStatistics(result);
                }
            } else {
                // Reached when every entry taken was a marker key; the portion number still
                // advances.
                logger.info("Nothing to load for portion #" + portion++);
            }
        }
        return failedResources;
    }

    /**
     * Adds each instance's loaded count to the total and merges the per-instance figures. An
     * instance's first result object is stored as it is, and later results add their duration and
     * counts to it.
     */
    private void calculatePortionStatistics(LoadCacheResult result) {
        TreeMap<String,LoadCacheStatistics> stats = result.getStatistics();
        if (stats != null) {
            for (Entry<String, LoadCacheStatistics> e : stats.entrySet()) {
                totalStatistics.loadedResourcesCount += e.getValue().loadedResourcesCount;
                String analyticsInstance = e.getKey();
                LoadCacheStatistics analyticsInstanceStats = statistics.get(analyticsInstance);
                if (analyticsInstanceStats == null) {
                    statistics.put(analyticsInstance, e.getValue());
                } else {
                    analyticsInstanceStats.duration += e.getValue().duration;
                    analyticsInstanceStats.loadedResourcesCount += e.getValue().loadedResourcesCount;
                    analyticsInstanceStats.resourcesToLoadCount += e.getValue().resourcesToLoadCount;
                }
            }
        }
    }

    /**
     * Returns the live statistics object that later portions keep updating.
     */
    public LoadCacheStatistics getTotalStatistics() {
        return totalStatistics;
    }

    public TreeMap<String,LoadCacheStatistics> getStatistics() {
        return statistics;
    }

    public boolean isInitialized() {
        return isLoaded;
    }

    /**
     * Puts the new-slice marker into the region. On its next poll the run loop loads all
     * not-loaded resources and then triggers a rebalance.
     */
    public void triggerNewAnalyticsInstance() {
        // Send a fake request to wake up this DT when a new slice is started.
        AnalyticsMain.analytics.getGemfireCommunicator().addResourceToLoadRegion(NEW_SLICE_STARTED_IDENTIFIER, LOAD);

    }
    
    /**
     * Get task info built from the current loading state and statistics
     */
    @Override
    public DistributedTaskInfo getDistributedTaskInfo() {
        DistributedTaskInfo taskInfo = new LoadAnalyticsCacheInfo(isLoaded, loadingDuration, 
                totalStatistics, statistics, rebalanceDuration, traces, getName(), getState());

        return taskInfo;
    }
    /**
     * The slice counts as ready for this task only once an effective policy manager exists.
     */
    @Override
    public boolean isSliceReadyForThisTask() {
        return AnalyticsEngine.getEffectivePolicyManager() != null;
    }

    /**
     * Becomes true once the describe wait in loadMiscCaches has ended, before the misc caches
     * themselves are loaded.
     */
    public boolean isMiscCacheLoadStarted() {
        return miscCacheLoadStarted;
    }
}
