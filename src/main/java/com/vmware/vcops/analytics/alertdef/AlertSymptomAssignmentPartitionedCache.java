/*
 * Keeps per-resource symptom assignments, resource-to-policy ids, per-policy problem and symptom
 * info, population rule indexes and snapshots of alert and symptom definitions in Apache Geode
 * regions, and keeps them current as definitions, policies, resources and relationships change.
 * init looks up the data services and regions and starts a scheduled change processor and a
 * cleanup thread. loadCache then fills the regions portion by portion across the analytics
 * instances. Change events are queued through the post methods and handed on as activities;
 * processChangeEvent later runs each event's process callback, whose handle methods fan the work
 * out to cluster members that act only on their local primary data. Several region updates use
 * read, copy and compare-and-replace retry loops, and resources whose assignments changed are told
 * to reload their caches.
 */
package com.vmware.vcops.analytics.alertdef;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.rmi.AnalyticsControlClient;
import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.alive.common.util.WorkItem;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.global.UserDataService;
import com.vmware.statsplatform.persistence.impl.SymptomDefinitionDataService;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.symptomdefinition.ISymptomDefinitionDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.util.RemoteExecutor;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil.PolicyIdInfo;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil.PopulationRuleIndex;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil.ProblemSymptomPolicyInfo;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil.ResolvedProblemSymptomPolicyInfo;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil.SymptomAssignmentInfo;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil.SymptomSettingInfo;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil.SymptomSourceIdentifier;
import com.vmware.vcops.analytics.alertdef.PopulationSymptomTSICache.PopulationChange;
import com.vmware.vcops.analytics.api.AnalyticsInternalClient;
import com.vmware.vcops.analytics.distributedtask.DistributedTaskLoadAnalyticsCache;
import com.vmware.vcops.analytics.symptomdef.PolicyBadgeSettingCache;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.fsdb.util.NamedThreadFactory;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AbstractSymptomSet;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertState;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.CompositeSymptomSet;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.SymptomSet;
import com.vmware.vcops.platform.api.model.common.result.AnalyticsInstances;
import com.vmware.vcops.platform.api.model.common.result.AnalyticsInstances.AnalyticsInstance;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants.DefinitionStatusEnum;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants.RelationTypeEnum;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;
import com.vmware.vcops.platform.gemfire.RegionArgumentMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.partition.PartitionRegionHelper;
import org.apache.log4j.Logger;

/**
 * Eagerly created singleton. init must run before any method that reads a region, because every
 * region field stays null until init finds an open cache.
 */
public class AlertSymptomAssignmentPartitionedCache {

   private static final Logger                                                    logger                             =
         Logger.getLogger(AlertSymptomAssignmentPartitionedCache.class);

   /**
    * Number of resources handed to each analytics instance in one load portion. With 3 instances a
    * portion holds up to 6000 ids.
    */
   private static final int                                                       RESOURCE_PORTION_SIZE              = 2000;
   private static AlertSymptomAssignmentPartitionedCache                          instance                           =
         new AlertSymptomAssignmentPartitionedCache();
   /**
    * The three data services are looked up in init and shared by all later calls. The caching
    * service supplies id translation, resource keys and parent and child relationships.
    */
   private IResourceDataCachingService                                            resourceDataCachingService         =
         null;
   private IUserDataService                                                       userDataService                    =
         null;
   private ISymptomDefinitionDataService                                          symptomDefinitionDataService;

   /**
    * Keyed by integer resource id. Each value holds the symptoms assigned to that resource by
    * other sources, together with the alert definition and source resource behind each one. It
    * also serves as the partition reference that isLocalResource and the local slice scans use.
    */
   private Region<Integer, AlertSymptomAssignmentUtil.SymptomAssignmentInfo>      resSympRegion;

   /**
    * For each TSI identifier, the set of alert and symptom definition pairs whose population rules
    * depend on it. notifyTsiChange uses it to turn population membership changes into symptom
    * assignment changes.
    */
   private Region<TSIIdentifier, Set<AlertSymptomAssignmentUtil.PopulationRuleIndex>> tsiPopulationRuleRegion;
                                                                                                               
   /**
    * Holds the effective policy of each resource and an initialized flag. False means the policy
    * id is known, but the symptoms coming from related resources have not been computed yet;
    * getSymptomIDs then runs initializeSymptomAssignment.
    */
   private Region<Integer, AlertSymptomAssignmentUtil.PolicyIdInfo>                   resPolicyIdRegion;

   /**
    * Snapshot of each symptom definition as last processed. handleSymptomDefinitionChangeEvent
    * compares the store against it to decide what changed. Only active definitions are kept in it.
    */
   private Region<String, SymptomDefinitionData>                                  oldSymptomDefInfoCache;

   /**
    * Snapshot of each alert definition as last processed, keyed by unique key. Only active
    * definitions are kept, so an inactive or deleted definition looks like a removal to the change
    * handler.
    */
   private Region<String, AlertDefinitionData>                                    oldAlertDefInfoCache;

   /**
    * Per-policy problem and symptom info. getPolicyInfo fills it lazily and
    * handlePolicyChangeEvent replaces entries. Policies absent from it are ignored by change
    * handling.
    */
   private Region<UUID, AlertSymptomAssignmentUtil.ProblemSymptomPolicyInfo>         policyInfoRegion;

   /**
    * Both processors are created only in init and only when the cache is open. Until then the post
    * methods drop events silently.
    */
   private ChangeProcessor                                                        changeProcessor;

   private CacheCleanupProcessor                                                  cleanupProcessor;

   /**
    * Milliseconds slept between failed compare-and-replace attempts. With TRIALS at 5, a contended
    * update waits about five seconds in total before it gives up.
    */
   private static int                                                             BACKOFF_TIME                       =
         1000;
   private static int                                                             TRIALS                             =
         5;

   /**
    * Read by processChangeEvent without a lock. Once it is true it is never checked again, so
    * change events are processed only after the distributed analytics cache load task reports that
    * its miscellaneous load has started.
    */
   private volatile boolean                                                       isMiscCacheLoadStarted             =
         false;

   private AlertSymptomAssignmentPartitionedCache() {
   }

   public static AlertSymptomAssignmentPartitionedCache getInstance() {
      return instance;
   }

   /**
    * Resolves the services first, then the six regions by name from the running cache, and throws
    * when no open cache exists. The change processor and cleanup thread always start once the
    * regions are found, but inventory and policy listeners are registered only when analytics is
    * enabled.
    */
   public void init(boolean analyticsEnabled) {
      logger.info("initialize the symptom assignment cache");
      SpringService.getInstance();
      resourceDataCachingService =
            (IResourceDataCachingService)SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING,
                  ResourceDataCachingService.class);

      SpringService.getInstance();
      userDataService =
            (IUserDataService)SpringService.getBean(SpringService.Beans.DataService.USER_DATA, UserDataService.class);

      SpringService.getInstance();
      symptomDefinitionDataService =
            (ISymptomDefinitionDataService)SpringService.getBean(
                  SpringService.Beans.DataService.SYMPTOM_DEFINITION,
                  SymptomDefinitionDataService.class);

      // The region names must match regions already defined in the cache, since Geode's getRegion
      // returns null for an unknown name and a null region field fails on first use.
      Cache instanceCache = CacheFactory.getAnyInstance();
      if (instanceCache != null && !instanceCache.isClosed()) {
         resSympRegion =
               instanceCache.<Integer, SymptomAssignmentInfo>getRegion("RC_SYMPTOM_ASSIGNMENT_REGION");
         tsiPopulationRuleRegion =
               instanceCache.<TSIIdentifier, Set<PopulationRuleIndex>>getRegion("RC_TSI_POPULATION_RULE_REGION");
         resPolicyIdRegion =
               instanceCache.<Integer, PolicyIdInfo>getRegion("RC_RESOURCE_POLICY_ID_REGION");
         policyInfoRegion =
               instanceCache.<UUID, ProblemSymptomPolicyInfo>getRegion("RC_PROBLEM_POLICY_INFO_REGION");
         oldSymptomDefInfoCache =
               instanceCache.<String, SymptomDefinitionData>getRegion("RC_SYMPTOM_DEFINITION_INFO_REGION_OLD");
         oldAlertDefInfoCache =
               instanceCache.<String, AlertDefinitionData>getRegion("RC_ALERT_DEFINITION_REGION_OLD");
         changeProcessor = new ChangeProcessor("SymptomAssignmentChangeProcessor");
         changeProcessor.start();
         cleanupProcessor = new CacheCleanupProcessor("SymptomAssignmentCleanupProcessor");
         cleanupProcessor.start();
         if (analyticsEnabled) {
            resourceDataCachingService.addInventoryDataChangeListener(new AssignmentInventoryListener());
            AnalyticsEngine.getPolicyService().registerPolicyCacheUpdateListener(new PolicyChangeListener());
         }
      }
      else {
         throw new RuntimeException("cache can't be null");
      }
   }

   /**
    * Stops the scheduled change processor and its leader check executor. Events posted afterwards
    * are still accepted into the task's list but are no longer processed.
    */
   public void stop() {
      if (changeProcessor != null) {
         changeProcessor.stop();
      }
   }

   /**
    * Loads every known resource, then retries once with only the ids that failed. The "none
    * loaded" error is logged only when the retry leaves as many failures as there were resources
    * in total. For example, with 10000 resources where 300 fail and then 20 fail again, the 20 ids
    * are logged. The definition snapshots are built last.
    */
   public void loadCache(PlatformTracer tracer) {
      long fullStartTime = System.currentTimeMillis();

      Set<Integer> allResIds = resourceDataCachingService.getAllResourceIds();
      int totalResourceCount = allResIds.size();

      Set<Integer> failedResourceIds = loadCacheInternal(allResIds, tracer);

      // The retry passes only the failed set, so resources that loaded the first time are not
      // recomputed. Its result map is written to the region separately by its own
      // loadCacheInternal call.
      if (failedResourceIds.isEmpty() == false) {
         logger.info("Retrying to load assignement cache for failed resources (count="
               + failedResourceIds.size() + ")");
         failedResourceIds = loadCacheInternal(failedResourceIds, tracer);
         if (failedResourceIds.size() == totalResourceCount) {
            logger.error("Alert assignement cache load failed. None of the resources were loaded.");
         }
         else {
            if (failedResourceIds.size() > 0) {
               logger.error("Alert assignement cache load failed for resources.size:" + failedResourceIds.size()
                     + " failedResourceIds:" + failedResourceIds);
            }
         }
      }
      logger.log(CustomLogLevel.information, "Loading symptom assignment cache done  in "
            + (System.currentTimeMillis() - fullStartTime) + " ms");
      buildOldSymptomDefCache();
      buildOldAlertDefCache();
   }

   /**
    * Consumes a copy of the id set in portions and sends each portion to the internal client's
    * loadAssignmentCacheForResources. It merges every returned map into one map and writes that
    * map to the symptom region once at the end. It returns the ids that failed, either as part of
    * a completely failed portion or as listed by a partial failure. An empty input returns an
    * immutable empty set at once.
    */
   private Set<Integer> loadCacheInternal(Set<Integer> allResIds, PlatformTracer parentTracer) {
      if (allResIds.isEmpty()) {
         return Collections.<Integer> emptySet();
      }

      Set<Integer> failedResources = new HashSet<Integer>(allResIds.size());

      Map<Integer, SymptomAssignmentInfo> resSymptomFinalMap = new HashMap<Integer, SymptomAssignmentInfo>();

      int portion = 1;
      // Copied because the loop removes ids through the iterator, which would otherwise empty the
      // caller's set.
      Set<Integer> resourceIds = new HashSet<Integer>(allResIds);
      while (resourceIds.size() > 0) {

         // The clients and the instance list are fetched again for every portion, so a change in
         // the number of analytics instances alters the size of the next portion.
         AnalyticsClient analyticsClient = AnalyticsMain
               .analytics
               .getInitParam().analyticsClient;
         AnalyticsInternalClient analyticsIntClient = AnalyticsMain.analytics.getAnalyticsInternalClient();

         AnalyticsInstances analyticsInstances = analyticsClient.getAnalyticsInstances();

         if (analyticsInstances.getTracer() != null && parentTracer != null) {
            parentTracer.add(analyticsInstances.getTracer());
         }

         // Defaults to 1 when no instance list comes back, so a portion always holds at least
         // RESOURCE_PORTION_SIZE ids when that many remain.
         int analyticsCount = 1;
         List<AnalyticsInstance> instances = analyticsInstances.getAnalyticsInstances();
         if (instances != null && !instances.isEmpty()) {
            analyticsCount = instances.size();
         }

         int maxAllowedCount = RESOURCE_PORTION_SIZE * analyticsCount;
         // Example: 5000 ids and 2 instances give a limit of 4000, so the first portion takes 4000
         // ids and the second takes the remaining 1000.
         int resourceCount = resourceIds.size() > maxAllowedCount ? maxAllowedCount : resourceIds.size();

         Set<Integer> currentPortion = new HashSet<Integer>(resourceCount);
         Iterator<Integer> it = resourceIds.iterator();
         for (int i = 0; i < resourceCount && it.hasNext(); i++) {
            Integer resourceId = it.next();
            // skip ids that are not positive
            if (resourceId.intValue() > 0) {
               currentPortion.add(resourceId);
            }
            // Every visited id is removed, including skipped ones. Non-positive ids are therefore
            // neither loaded nor reported as failed, and a portion can end up empty.
            it.remove();
         }
         int portionSize = currentPortion.size();
         logger.info("portion size before calling - " + currentPortion.size());
         //if portion is empty then it doesn't make since calling load assignment cache
         if (portionSize > 0) {
            logger.info("Loading assignment cache for portion #" + portion + " (ResCount=" + portionSize + ")...");
            LoadSymptomAssignmentResult result = analyticsIntClient.loadAssignmentCacheForResources(currentPortion);
            logger.info("Finished loading assignment cache for portion #" + (portion++) + " (ResCount=" + portionSize
               + ")");
            // A complete failure marks the whole portion failed and ignores any partial map.
            // Otherwise only the listed ids count as failed, and the returned assignments are
            // still merged.
            if (result.isFailedCompletely()) {
               logger.warn("Loading assignment cache for portion #" + portion + " failed: " + result.getErrorMessage());
               failedResources.addAll(currentPortion);
            }
            else {
               Set<Integer> failedResourceIds = result.getFailedToLoadResources();
               if (failedResourceIds.isEmpty() == false) {
                  logger.warn("Loading assignment cache for portion #" + portion + " failed:: "
                     + result.getErrorMessage() + " failedRes:" + failedResourceIds.size());
                  failedResources.addAll(failedResourceIds);
               }
               Map<Integer, SymptomAssignmentInfo> resSymptomMapInResult =
                     result.getResourceToSymptomMap();
               if (resSymptomMapInResult != null) {
                  // Merged rather than put, because assignments for one resource can come from
                  // several portions when the source resources sit in different portions, such as
                  // a parent and its child.
                  for (Integer resId : resSymptomMapInResult.keySet()) {
                     mergeSymptomAssignmentInfoToMap(resId, resSymptomFinalMap, resSymptomMapInResult.get(resId));
                  }
               }
            }
            if (result.getTracer() != null && parentTracer != null) {
               parentTracer.add(result.getTracer());
            }
         }
         else {
            logger.info("Nothing to load for assignment cache portion #" + portion++);
         }
      }

      // Written after all portions so that every portion's contributions for a resource are
      // combined first. Each resource's merged info is added to, not replacing, what the region
      // holds.
      updateResourceSymptomRegion(resSymptomFinalMap, parentTracer);

      return failedResources;
   }

   /**
    * Runs on the node that receives a portion. It starts a pool of at most the configured loader
    * thread count and queues one work item per resource, all sharing resSympMap. It waits until
    * the pool ends, then collects the items whose flag says failed. Interruption or any other
    * exception is logged and whatever was gathered is returned. tracer must be non-null because it
    * is used without a check.
    */
   public LoadSymptomAssignmentResult loadAssignmentCacheForResources(Set<Integer> resIds, PlatformTracer tracer) {
      assert resIds != null;
      PlatformTracer localTracer = new PlatformTracer("loadAssignmentCacheForResources");
      Map<Integer, SymptomAssignmentInfo> resSympMap = new HashMap<Integer, SymptomAssignmentInfo>();
      Set<Integer> failedResources = new HashSet<Integer>();
      try {
         int numOfRes = resIds.size();
         logger.info("current node loading resources count: " + numOfRes);
         if (numOfRes > 0) {

            AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();
            int maxNumThreads = config.getNumberOfCacheLoaderThreads();
            // Never more threads than resources. With 50 resources and 8 configured threads the
            // pool has 8; with 3 resources it has 3.
            int numThreads = numOfRes > maxNumThreads ? maxNumThreads : numOfRes;
            ExecutorService loadPool =
                  Executors.newFixedThreadPool(numThreads,
                        new NamedThreadFactory("AlertSymptomAssignmentPartCache loader"));

            List<LoadResourceAlertSymptomAssignmentPartCacheWorkItem> workItems =
                  new ArrayList<LoadResourceAlertSymptomAssignmentPartCacheWorkItem>(numOfRes);
            for (Integer resourceId : resIds) {
               try {
                  LoadResourceAlertSymptomAssignmentPartCacheWorkItem work =
                        new LoadResourceAlertSymptomAssignmentPartCacheWorkItem(
                              resourceId, resSympMap);
                  workItems.add(work);
                  loadPool.execute(work);
               }
               catch (Exception e) {
                  logger.error(e.getMessage(), e);
               }
            }

            // shutdown lets queued items finish, and the loop then polls every 10 seconds with no
            // overall limit, so a stuck item blocks this call indefinitely.
            loadPool.shutdown();
            while (!loadPool.awaitTermination(10, TimeUnit.SECONDS)) {
               logger.debug("Waiting for AlertSymptomAssignmentPartCache loader threads to finish...");
            }
            logger.info("Done Loading AlertSymptomAssignmentPartCache");

            // Items start flagged as failed, so an item that threw or never ran is reported as
            // failed.
            for (LoadResourceAlertSymptomAssignmentPartCacheWorkItem item : workItems) {
               if (item.isLoadingFailed()) {
                  failedResources.add(item.getResourceId());
               }
            }
         }
         else {
            logger.info("Nothing to load...");
         }
      }
      catch (InterruptedException ie) {
         logger.info("Interruption received while loading AlertSymptomAssignmentPartCache.");
      }
      catch (Exception e) {
         logger.error("Error loading AlertSymptomAssignmentPartCache", e);
      }
      LoadSymptomAssignmentResult result = new LoadSymptomAssignmentResult(failedResources, resSympMap, tracer);
      tracer.add(localTracer.end());
      if (logger.isInfoEnabled()) {
         logger.info("current node results - " + result.getFailedToLoadResources().size() + " out of "
               + result.getResourceToSymptomMap().keySet().size() + " failed to load.");
         if (result.getFailedToLoadResources().size() > 0) {
            logger.info("failed resources - " + result.getFailedToLoadResources());
         }
      }
      return result;
   }

   /**
    * Computes one resource's assignments into the shared map and returns true on failure, which is
    * the opposite of a success flag. It records the effective policy id as initialized, loads and
    * resolves the policy for the resource's key, and computes the symptom assignments of the
    * resolved alert definitions. A resource with no alert definitions succeeds with nothing added.
    */
   private boolean loadAssignmentCacheForResource(int resId, Map<Integer, SymptomAssignmentInfo> resSympMap) {
      long startTime = System.currentTimeMillis();
      UUID policyId = getPolicyId(resId);
      if (policyId == null) {
         logger.error("Failed to get policy id for resource " + resId);
         return true;
      }

      // Stored as initialized because this full load computes the resource's assignments, so
      // getSymptomIDs will not recompute them from relatives. The entry is written before the
      // policy lookup, so it remains even when the later steps fail.
      resPolicyIdRegion.put(resId, new PolicyIdInfo(policyId, true));
      ProblemSymptomPolicyInfo policyInfo = getPolicyInfo(policyId);

      if (policyInfo == null) {
         logger.error("Failed to get policy " + policyId);
         return true;
      }

      ResolvedProblemSymptomPolicyInfo resolvedInfo = getResolvedPolicyInfo(policyInfo, resId);

      if (resolvedInfo == null) {
         logger.error("Failed to resolve policy for resource " + resId);
         return true;
      }

      if (resolvedInfo.getAlertDefIds() != null && !resolvedInfo.getAlertDefIds().isEmpty()) {
         Map<Integer, SymptomAssignmentInfo> assignment =
               calculateSymptomAssignment(resolvedInfo.getAlertDefIds(), resId);
         // The lock is needed because every loader thread merges into the same HashMap. The loop
         // covers all keys because the calculation also yields entries for children, parents and
         // population members, not only resId.
         synchronized (resSympMap) {
            for (Map.Entry<Integer, SymptomAssignmentInfo> entry : assignment.entrySet()) {
               mergeSymptomAssignmentInfoToMap(entry.getKey(), resSympMap, entry.getValue());
            }
         }
      }
      if (logger.isDebugEnabled()) {
         logger.debug("Load cache done for resource: " + resId + " in " + (System.currentTimeMillis() - startTime)
            + " ms");
      }
      return false;
   }

   /**
    * The first time a resource appears, a fresh info is stored and add is merged into it. The map
    * therefore never holds the caller's instance, and later merges change only the stored copy.
    */
   public static void mergeSymptomAssignmentInfoToMap(Integer resId, Map<Integer, SymptomAssignmentInfo> map,
      SymptomAssignmentInfo add) {
      SymptomAssignmentInfo info = map.get(resId);
      if (info == null) {
         info = new SymptomAssignmentInfo();
         info.merge(add);
         map.put(resId, info);
      }
      else {
         info.merge(add);
      }
   }

   /**
    * Pushes each resource's merged info to the region through the internal server as an add-only
    * update, one work item per resource on a pool of at most the configured loader threads. It
    * waits with no time limit. tracer may be null.
    */
   private void updateResourceSymptomRegion(Map<Integer, SymptomAssignmentInfo> resSymMap, PlatformTracer tracer) {
      PlatformTracer localTracer = new PlatformTracer("updateResourceSymptomRegion");
      try {
         Set<Integer> resIds = resSymMap.keySet();
         Integer numOfRes = resIds.size();
         if (numOfRes > 0) {
            AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();
            int maxNumThreads = config.getNumberOfCacheLoaderThreads();
            int numThreads = numOfRes > maxNumThreads ? maxNumThreads : numOfRes;
            ExecutorService executor =
                  Executors.newFixedThreadPool(numThreads, new NamedThreadFactory("Resource Symptom Region Updater"));

            for (Integer resourceId : resIds) {
               try {
                  UpdateResSympRegionWorkItem work =
                        new UpdateResSympRegionWorkItem(resourceId, resSymMap.get(resourceId));
                  executor.execute(work);
               }
               catch (Exception e) {
                  logger.error(e.getMessage(), e);
               }
            }

            executor.shutdown();
            while (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
               logger.debug("Waiting for Resource Symptom Region Updater threads to finish...");
            }
            logger.info("Done updating resource symptom region.");
         }
         else {
            logger.info("Nothing to update...");
         }
      }
      catch (InterruptedException ie) {
         logger.info("Interruption received while updating resource symptom region.");
      }
      catch (Exception e) {
         logger.error("Error updating resource symptom region.", e);
      }
      if (tracer != null) {
         tracer.add(localTracer.end());
      }
   }

   /**
    * Copies every symptom definition into the snapshot with putIfAbsent, so a snapshot entry
    * written earlier by a change handler or another node is kept. An exception stops the copy and
    * leaves a partial snapshot.
    */
   private void buildOldSymptomDefCache() {
      try {
         Collection<SymptomDefinitionData> allSymptomDefs =
               SymptomDefinitionCache.getInstance().getAllSymptomDefinitionData(false);
         for (SymptomDefinitionData symptomDef : allSymptomDefs) {
            oldSymptomDefInfoCache.putIfAbsent(symptomDef.getUniqueKey(), symptomDef);
         }
      }
      catch (Exception e) {
         logger.error("Unable to build the Symptom Definition cache", e);
      }
   }

   /**
    * Same as the symptom snapshot but for alert definitions. It runs after the assignment load, so
    * change events processed in between compare against a snapshot that is still empty.
    */
   private void buildOldAlertDefCache() {
      try {
         Collection<AlertDefinitionData> allAlertDefs =
               AlertDefinitionCache.getInstance().getAllAlertDefinitions(false);
         for (AlertDefinitionData alertDef : allAlertDefs) {
            oldAlertDefInfoCache.putIfAbsent(alertDef.getUniqueKey(), alertDef);
         }
      }
      catch (Exception e) {
         logger.error("Unable to build the alert Definition cache", e);
      }
   }

   /**
    * Translates the integer id to its document id and asks the engine for the effective policy of
    * that UUID. It returns null when the integer id is unknown.
    */
   private UUID getPolicyId(Integer resId) {
      XDBDocumentID xdbId = resourceDataCachingService.getIdByIntegerId(resId);
      if (xdbId == null) {
         logger.info("Cannot get xdb id from integer id " + resId);
         return null;
      }
      return AnalyticsEngine.getEffectivePolicyId(UUID.fromString(xdbId.getUUID()));
   }

   /**
    * Reads the policy region first. On a miss it computes the id but does not store it, so
    * repeated misses recompute each time.
    */
   public UUID getPolicyIdForResourceFromCache(Integer resId) {
      PolicyIdInfo policyInfo = resPolicyIdRegion.get(resId);
      if (policyInfo == null) {
         return getPolicyId(resId);
      }
      return policyInfo.getPolicyId();
   }

   /**
    * Returns the cached policy info, or builds it and stores it with putIfAbsent. Reading the
    * region again afterwards makes concurrent callers return whichever value was stored first. It
    * returns null when nothing is cached and the policy cannot be built.
    */
   private ProblemSymptomPolicyInfo getPolicyInfo(UUID policyId) {
      ProblemSymptomPolicyInfo policyInfo = policyInfoRegion.get(policyId);
      if (policyInfo != null) {
         return policyInfo;
      }
      policyInfo = AlertSymptomAssignmentUtil.getProblemSymptomPolicyInfo(policyId);
      if (policyInfo != null) {
         policyInfoRegion.putIfAbsent(policyId, policyInfo);
      }
      return policyInfoRegion.get(policyId);
   }

   /**
    * Expands the single adapter and resource kind pair into all related kinds through
    * getAllResourceKindKeys before the lookup.
    */
   public SymptomSettingInfo getSymptomDefinitionsFromPolicy(UUID policyId, String adapterKind, String resourceKind) {
      ResourceKindKey currentResourceKindKey = new ResourceKindKey(adapterKind, resourceKind);
      Collection<ResourceKindKey> resourceKeyKinds =
            AlertSymptomAssignmentUtil.getAllResourceKindKeys(Collections.singletonList(currentResourceKindKey));
      return getSymptomDefinitionsFromPolicy(policyId, resourceKeyKinds);
   }
   
   public SymptomSettingInfo getSymptomDefinitionsFromPolicy(UUID policyId, Collection<ResourceKindKey> allResourceKeyKinds) {
      ProblemSymptomPolicyInfo policy = getPolicyInfo(policyId);
      if (policy == null) {
         logger.error("The policy returned for policyId:" + policyId + " is null. Maybe policy id is incorrect.");
         return null;
      }
      return policy.getSymptomSettingInfo(allResourceKeyKinds);
   }

   /**
    * Finds the policy through the cached policy id, then asks it for the DT symptom definition ids
    * that match the resource's kind and the metric key of attributeId. It returns an empty set
    * when the policy or the metric key is missing.
    */
   public Set<String> getAllDTSymptomDefIds(int resId, int attributeId) {
      UUID policyId = getPolicyIdForResourceFromCache(resId);
      ProblemSymptomPolicyInfo policy = getPolicyInfo(policyId);
      if (policy == null) {
         logger.error("The policy returned for policyId:" + policyId + " is null. Maybe policy id is incorrect.");
         return Collections.emptySet();
      }

      IMetricKeyDataService metricKeyDataService =
            AnalyticsMain.analytics.getDataServiceContainer().getMetricKeyDataService();
      MetricKey metricKey = metricKeyDataService.getMetricKeyById(attributeId);
      if (metricKey == null) {
         return Collections.emptySet();
      }
      ResourceKey resourceKey = resourceDataCachingService.getResourceKeyByIntegerId(resId);
      String resourceKind = resourceKey.getResourceKind();
      String adapterKind = resourceKey.getAdapterKind();
      ResourceKindKey resourceKindKey = new ResourceKindKey(adapterKind, resourceKind);

      return policy.getDTSymptomDefIds(resourceKindKey, metricKey);
   }
   
   /**
    * Same lookup as getAllDTSymptomDefIds, but narrowed by eventSubclass to one id. It returns
    * null when the policy or the metric key is missing.
    */
   public String getDTSymptomDefId(int resId, int attributeId, int eventSubclass) {
      UUID policyId = getPolicyIdForResourceFromCache(resId);
      ProblemSymptomPolicyInfo policy = getPolicyInfo(policyId);
      if (policy == null) {
         logger.error("The policy returned for policyId:" + policyId + " is null. Maybe policy id is incorrect.");
         return null;
      }

      IMetricKeyDataService metricKeyDataService =
            AnalyticsMain.analytics.getDataServiceContainer().getMetricKeyDataService();
      MetricKey metricKey = metricKeyDataService.getMetricKeyById(attributeId);
      if (metricKey == null) {
         return null;
      }
      ResourceKey resourceKey = resourceDataCachingService.getResourceKeyByIntegerId(resId);
      String resourceKind = resourceKey.getResourceKind();
      String adapterKind = resourceKey.getAdapterKind();
      ResourceKindKey resourceKindKey = new ResourceKindKey(adapterKind, resourceKind);
      
      return policy.getDTSymptomDefId(resourceKindKey, metricKey, eventSubclass);
   }

   /**
    * Returns the policy-wide symptom thresholds keyed by string, or an empty map when the policy
    * cannot be loaded.
    */
   public Map<String, SymptomThreshold> getSymptomSettingsFromPolicy(UUID policyId) {
      ProblemSymptomPolicyInfo policyInfo = getPolicyInfo(policyId);
      if (policyInfo == null) {
         logger.error("The policy returned for policyId:" + policyId + " shouldn't be null. Maybe policy id is incorrect.");
         return Collections.emptyMap();
      }
      return policyInfo.getSympSettings();
   }

   /**
    * Resolves a given policy object against the resource's key. This overload lets policy changes
    * resolve both the previous and the new versions of a policy for the same resource. It returns
    * null for a null policy or an unknown resource.
    */
   private ResolvedProblemSymptomPolicyInfo getResolvedPolicyInfo(ProblemSymptomPolicyInfo policyInfo,
         Integer resId) {
      if (policyInfo == null) {
         return null;
      }
      ResourceKey resourceKey = resourceDataCachingService.getResourceKeyByIntegerId(resId);
      if (resourceKey == null) {
         logger.info("Cannot get the resource key for resource " + resId);
         return null;
      }
      return policyInfo.getResolvedInfo(resourceKey);
   }

   /**
    * Region-only variant. It never builds missing entries and returns null when the resource has
    * no policy id entry or its policy is not cached.
    */
   private ResolvedProblemSymptomPolicyInfo getResolvedPolicyInfo(Integer resId) {
      PolicyIdInfo info = resPolicyIdRegion.get(resId);
      if (info == null) {
         return null;
      }
      ProblemSymptomPolicyInfo policyInfo = policyInfoRegion.get(info.getPolicyId());
      if (policyInfo == null) {
         return null;
      }
      ResourceKey resourceKey = resourceDataCachingService.getResourceKeyByIntegerId(resId);
      if (resourceKey == null) {
         logger.info("Cannot get the resource key for resource " + resId);
         return null;
      }
      return policyInfo.getResolvedInfo(resourceKey);
   }

   /**
    * Lazily initializes in two steps: it creates the policy entry if none exists, then computes
    * symptoms from related resources if the entry is not yet initialized. It returns a new set
    * that unions the policy's direct symptoms with the symptoms assigned in the symptom region. It
    * returns empty before init.
    */
   public Set<String> getSymptomIDs(Integer resourceId) {
      if (resPolicyIdRegion == null) {
         logger.error("symptom assingment cache not initialized");
         return Collections.emptySet();
      }

      Set<String> result = new HashSet<String>();

      if (resPolicyIdRegion.get(resourceId) == null) {
         initializePolicyAssignment(resourceId);
      }

      // Read again because initializePolicyAssignment can fail and leave no entry.
      PolicyIdInfo policyIdInfo = resPolicyIdRegion.get(resourceId);
      if (policyIdInfo == null) {
         logger.error("Failed to get assigned policy for resource " + resourceId);
         return result;
      }

      if (!policyIdInfo.isInitialized()) {
         initializeSymptomAssignment(resourceId);
      }

      ResolvedProblemSymptomPolicyInfo policyInfo = getResolvedPolicyInfo(resourceId);
      if (policyInfo != null) {
         result.addAll(policyInfo.getSympDefIds());
      }

      SymptomAssignmentInfo sympInfo = resSympRegion.get(resourceId);
      if (sympInfo != null) {
         result.addAll(sympInfo.getAssignedSymptoms());
      }

      return result;
   }

   /**
    * Returns false when no early warning symptom is configured. Otherwise it triggers the same
    * lazy initialization as getSymptomIDs and checks membership.
    */
   public boolean isEarlyWarningSymptomEnabled(int resourceId) {
      String earlyWarningSymptomDefId = SymptomDefinitionCache.getInstance().getSmartAlertSymptomDefId();
      if (earlyWarningSymptomDefId == null || earlyWarningSymptomDefId.isEmpty()) {
         return false;
      }
      Set<String> symptoms = getSymptomIDs(resourceId);
      return symptoms.contains(earlyWarningSymptomDefId);
   }

   /**
    * Creates the policy entry if it is missing, but skips symptom initialization, because alert
    * definitions depend only on the policy and the resource key. It returns empty before init or
    * when the policy cannot be resolved.
    */
   public Set<String> getAlertDefinitions(Integer resourceId) {
      if (resPolicyIdRegion == null) {
         logger.error("symptom assingment cache not initialized");
         return Collections.emptySet();
      }

      if (resPolicyIdRegion.get(resourceId) == null) {
         initializePolicyAssignment(resourceId);
      }

      ResolvedProblemSymptomPolicyInfo policyInfo = getResolvedPolicyInfo(resourceId);
      if (policyInfo != null) {
         return policyInfo.getAlertDefIds();
      }
      else {
         logger.error("Failed to get assigned policy for resource " + resourceId);
      }
      return Collections.emptySet();
   }

   /**
    * Same lazy policy lookup as getAlertDefinitions, returning the resolved per-resource symptom
    * thresholds, or an empty map.
    */
   public Map<String, SymptomThreshold> getSymptomSettings(Integer resourceId) {
      if (resPolicyIdRegion == null) {
         logger.error("symptom assingment cache not initialized");
         return Collections.emptyMap();
      }

      if (resPolicyIdRegion.get(resourceId) == null) {
         initializePolicyAssignment(resourceId);
      }

      ResolvedProblemSymptomPolicyInfo policyInfo = getResolvedPolicyInfo(resourceId);
      if (policyInfo != null) {
         return policyInfo.getSympSettings();
      }
      else {
         logger.error("Failed to get assigned policy for resource " + resourceId);
      }
      return Collections.emptyMap();
   }

   /**
    * For each id, compares the snapshot with the store and skips ids that are unchanged or absent
    * from both. It updates the local definition cache and the snapshot, keeping only active
    * definitions. When a known definition's rule changed, or it became inactive or was deleted, it
    * runs processAlertDefinitionChange on every ANALYTICS_GROUP member and unions the returned
    * ids. A store read failure skips that id.
    */
   Set<Integer> handleAlertDefinitionChangeEvent(Set<String> alertDefIds) {
      logger.info("handle alert definition change event: " + alertDefIds);
      Set<Integer> resChanged = new HashSet<Integer>();
      for (String alertDefId : alertDefIds) {
         AlertDefinitionData alertDefOrig = oldAlertDefInfoCache.get(alertDefId);
         AlertDefinitionData alertDefUpdated = null;
         try {
            alertDefUpdated = userDataService.getAlertDefinition(alertDefId);
         }
         catch (Exception e) {
            logger.error("Failed to get the alert definition from KV store with key = " + alertDefId, e);
            continue;
         }
         // Example: an id missing from both the snapshot and the store, or an identical stored
         // copy, is skipped. A definition seen for the first time passes this test but causes no
         // recalculation, since only known definitions reach the broadcast below.
         if ((alertDefOrig == null && alertDefUpdated == null)
               || (alertDefOrig != null && alertDefOrig.equals(alertDefUpdated))) {
            continue;
         }
         if (alertDefUpdated != null) {
            AlertDefinitionCache.getInstance().update(alertDefUpdated);
            if (alertDefUpdated.getStatus() == DefinitionStatusEnum.STATUS_ACTIVE) {
               oldAlertDefInfoCache.put(alertDefId, alertDefUpdated);
            }
            else {
               oldAlertDefInfoCache.remove(alertDefId);
            }
         }
         else {
            AlertDefinitionCache.getInstance().delete(alertDefId);
            oldAlertDefInfoCache.remove(alertDefId);
         }

         // Example: an active definition that changed outside the compared rule fields is not
         // broadcast. A definition that turned inactive is broadcast, and members treat it like a
         // deletion.
         if (alertDefOrig != null) {
            if (alertDefUpdated != null && alertDefUpdated.getStatus() == DefinitionStatusEnum.STATUS_ACTIVE
                  && compareRule(alertDefOrig, alertDefUpdated)) {
               if (logger.isDebugEnabled()) {
                  logger.debug("the updated alert definition has the same rule with old value");
               }
            }
            else {
               String funcFullName =
                     SymptomAssignmentUpdateInternal.class.getSimpleName() + "." + "processAlertDefinitionChange";
               List<Set<Integer>> result =
                     GemfireFunctionExecutor.onMembers(funcFullName, "ANALYTICS_GROUP", UserContextHolder.get(),
                           new Object[] { alertDefId, alertDefOrig, alertDefUpdated });
               if (result != null) {
                  for (Set<Integer> resIds : result) {
                     resChanged.addAll(resIds);
                  }
               }
            }
         }
      }

      return resChanged;
   }

   /**
    * Two alert definitions have the same rule when adapter kind, resource kind, wait and cancel
    * cycles, alert type and subtype, and the alert states are all equal. Other fields do not
    * affect symptom assignment.
    */
   private boolean compareRule(AlertDefinitionData adOld, AlertDefinitionData adNew) {
      return adOld.getAdapterKind().equals(adNew.getAdapterKind())
            && adOld.getResourceKind().equals(adNew.getResourceKind())
            && adOld.getWaitCycles() == adNew.getWaitCycles() && adOld.getCancelCycles() == adNew.getCancelCycles()
            && adOld.getAlertType() == adNew.getAlertType() && adOld.getAlertSubType() == adNew.getAlertSubType()
            && adOld.getAlertStates().equals(adNew.getAlertStates());
   }

   /**
    * Runs on each member. It finds the local primary resources whose resolved policy includes the
    * definition. For an active update it removes the assignments computed from the old definition
    * and adds those from the new one; for a deletion it only removes. It returns the resources
    * reported changed plus every matching resource. It does nothing when no old definition is
    * given.
    */
   Set<Integer> processAlertDefinitionChange(String alertDefId, AlertDefinitionData alertDefOrig,
         AlertDefinitionData alertDefUpdated) {
      if (logger.isDebugEnabled()) {
         logger.debug("process alert definition change on local slice: " + alertDefId);
      }
      Set<Integer> resChanged = new HashSet<Integer>();
      if (alertDefOrig != null) {
         if (alertDefUpdated != null && alertDefUpdated.getStatus() == DefinitionStatusEnum.STATUS_ACTIVE) {
            if (logger.isDebugEnabled()) {
               logger.debug("alert definition has been updated: " + alertDefId);
            }
            Set<XDBDocumentID> resIds = getLocalAssignedResourcesByAlertDef(alertDefId);
            if (!resIds.isEmpty()) {
               Map<Integer, SymptomAssignmentInfo> assignmentOrig = calculateSymptomAssignment(alertDefOrig, resIds);
               Map<Integer, SymptomAssignmentInfo> assignmentNew = calculateSymptomAssignment(alertDefUpdated, resIds);

               // Old assignments are the removal side and new ones the addition side, so each
               // affected resource gets one remove-then-add update.
               resChanged.addAll(updateResSympRegion(assignmentOrig, assignmentNew));
               resChanged.addAll(convertResourceIds(resIds));
            }
         }
         else {
            if (logger.isDebugEnabled()) {
               logger.debug("alert definition has been deleted: " + alertDefId);
            }
            Set<XDBDocumentID> resIds = getLocalAssignedResourcesByAlertDef(alertDefId);
            if (!resIds.isEmpty()) {
               Map<Integer, SymptomAssignmentInfo> assignmentOrig = calculateSymptomAssignment(alertDefOrig, resIds);
               resChanged.addAll(updateResSympRegion(assignmentOrig, null));
               resChanged.addAll(convertResourceIds(resIds));
            }
         }
      }
      return resChanged;
   }

   /**
    * Works like the alert definition handler, with two outcome sets. sympToProcess gathers every
    * changed id, including new, deactivated and deleted ones, for the condition and badge caches.
    * sympChanged gathers only active updates of known definitions whose rule changed, and only
    * those are broadcast to members through processSymptomDefinitionChange.
    */
   Set<Integer> handleSymptomDefinitionChangeEvent(Set<String> sympDefIds) {
      logger.info("handle symptom definition change event: " + sympDefIds);
      Set<Integer> resChanged = new HashSet<Integer>();
      Set<String> sympChanged = new HashSet<String>();
      Set<String> sympToProcess = new HashSet<String>();
      for (String sympDefId : sympDefIds) {
         SymptomDefinitionData sympDefOrig = oldSymptomDefInfoCache.get(sympDefId);
         SymptomDefinitionData sympDefUpdated = null;
         try {
            sympDefUpdated = symptomDefinitionDataService.getSymptomDefinition(sympDefId);
         }
         catch (Exception e) {
            logger.error("Failed to get the symptom definition from KV store with key = " + sympDefId, e);
            continue;
         }
         if ((sympDefOrig == null && sympDefUpdated == null)
               || (sympDefOrig != null && sympDefOrig.equals(sympDefUpdated))) {
            continue;
         }
         sympToProcess.add(sympDefId);
         if (sympDefUpdated != null) {
            SymptomDefinitionCache.getInstance().update(sympDefUpdated);
            if (sympDefUpdated.getStatus() == DefinitionStatusEnum.STATUS_ACTIVE) {
               oldSymptomDefInfoCache.put(sympDefId, sympDefUpdated);
               if (sympDefOrig != null) {
                  if (compareRule(sympDefOrig, sympDefUpdated)) {
                     if (logger.isDebugEnabled()) {
                        logger.debug("the updated symptom definition has the same rule with old value");
                     }
                  }
                  else {
                     sympChanged.add(sympDefId);
                  }
               }
            }
            else {
               oldSymptomDefInfoCache.remove(sympDefId);
            }
         }
         else {
            // A deletion updates the caches only when the snapshot knew the definition. A
            // definition never snapshotted is just added to sympToProcess.
            if (sympDefOrig != null) {
               SymptomDefinitionCache.getInstance().removeSymptomDefinition(sympDefId);
               oldSymptomDefInfoCache.remove(sympDefId);
            }
         }
      }
      if (!sympToProcess.isEmpty()) {
         SymptomConditionCache.getInstance().processSymptomDefinitionChange(sympToProcess);
         // resourceKindKeys is filled by getBadgeSymptoms as an output argument and then tells the
         // badge cache which kinds to refresh.
         HashSet<ResourceKindKey> resourceKindKeys = new HashSet<ResourceKindKey>();
         Set<String> badgeSymptoms = AlertSymptomAssignmentUtil.getBadgeSymptoms(sympToProcess, resourceKindKeys);
         PolicyBadgeSettingCache.getInstance().processSymptomDefinitionChange(badgeSymptoms, resourceKindKeys);
      }

      if (!sympChanged.isEmpty()) {
         String funcFullName =
               SymptomAssignmentUpdateInternal.class.getSimpleName() + "." + "processSymptomDefinitionChange";
         List<Set<Integer>> result =
               GemfireFunctionExecutor.onMembers(funcFullName, "ANALYTICS_GROUP", UserContextHolder.get(),
                     new Object[] { sympChanged });
         if (result != null) {
            for (Set<Integer> resIds : result) {
               resChanged.addAll(resIds);
            }
         }
      }

      return resChanged;
   }

   /**
    * Symptom rule equality covers adapter kind, resource kind, wait and cancel cycles, and symptom
    * states.
    */
   private boolean compareRule(SymptomDefinitionData sdOld, SymptomDefinitionData sdNew) {
      return sdOld.getAdapterKind().equals(sdNew.getAdapterKind())
       && sdOld.getResourceKind().equals(sdNew.getResourceKind()) && sdOld.getWaitCycle() == sdNew.getWaitCycle()
            && sdOld.getCancelCycle() == sdNew.getCancelCycle()
            && sdOld.getSymptomStates().equals(sdNew.getSymptomStates());

   }

   /**
    * Changes no region entries. It returns the local resources that use any of the symptoms, so
    * the caller has them reload their caches.
    */
   Set<Integer> processSymptomDefinitionChange(Set<String> sympDefIds) {
      if (logger.isDebugEnabled()) {
         logger.debug("process symptom definition changes on local slice: " + sympDefIds);
      }
      return getLocalAssignedResourcesBySympDef(sympDefIds);
   }

   /**
    * Each post method queues the event for the change processor and drops it when the processor
    * was never created.
    */
   public void postAlertDefinitionChangeEvent(AlertDefinitionChange change) {
      if (changeProcessor != null) {
         changeProcessor.add(change);
      }
   }

   public void postSymptomDefinitionChangeEvent(SymptomDefinitionChange change) {
      if (changeProcessor != null) {
         changeProcessor.add(change);
      }
   }

   public void postResourceRelationshipChangeEvent(ResourceRelationshipChange change) {
      if (changeProcessor != null) {
         changeProcessor.add(change);
      }
   }

   /**
    * A deletion is also queued for cleanup, which within about a minute strips symptom sources
    * pointing at the deleted resource from local assignments.
    */
   public void postResourceChangeEvent(ResourceChange change) {
      if (changeProcessor != null) {
         changeProcessor.add(change);
      }
      if (change.isAdd() == false && cleanupProcessor != null) {
         cleanupProcessor.add(change.getResourceId());
      }
   }

   public void postPolicyChangeEvent(PolicyChange change) {
      if (changeProcessor != null) {
         changeProcessor.add(change);
      }
   }

   public void postPolicyAssignmentChangeEvent(PolicyAssignmentChange change) {
      if (changeProcessor != null) {
         changeProcessor.add(change);
      }
   }

   /**
    * Converts population membership changes into assignment updates. Every rule index registered
    * on a TSI yields a symptom whose source is the alert definition and the TSI's resource;
    * joining resources get it added and leaving resources get it removed. It applies both sides in
    * one batch and notifies the changed resources. It returns the TSIs that have no rule indexes.
    */
   public Set<TSIIdentifier> notifyTsiChange(Map<TSIIdentifier, PopulationChange> tsiChanges) {
      if (logger.isDebugEnabled()) {
         logger.debug("update assignment map on tsi changes");
         for (Entry<TSIIdentifier, PopulationChange> entry : tsiChanges.entrySet()) {
            logger.debug("TSI: " + entry.getKey());
            logger.debug("add: " + entry.getValue().getResToAdd());
            logger.debug("del: " + entry.getValue().getResToDel());
         }
      }
      Set<TSIIdentifier> notUsed = new HashSet<TSIIdentifier>();
      Set<Integer> resChanged = new HashSet<Integer>();

      Map<Integer, SymptomAssignmentInfo> toAdd = new HashMap<Integer, SymptomAssignmentInfo>();
      Map<Integer, SymptomAssignmentInfo> toRemove = new HashMap<Integer, SymptomAssignmentInfo>();
      // Example: a TSI carrying rule (A1, S1) with resToAdd {7} and resToDel {9} puts S1 from (A1,
      // TSI resource) into toAdd for 7 and into toRemove for 9.
      for (Entry<TSIIdentifier, PopulationChange> entry : tsiChanges.entrySet()) {
         TSIIdentifier tsiId = entry.getKey();
         PopulationChange change = entry.getValue();
         Set<PopulationRuleIndex> ruleIndexes = tsiPopulationRuleRegion.get(tsiId);
         if (ruleIndexes != null && !ruleIndexes.isEmpty()) {
            for (PopulationRuleIndex ruleIndex : ruleIndexes) {
               String alertDefId = ruleIndex.getAlertDefId();
               String symptomDefId = ruleIndex.getSymptomDefId();
               for (Integer resId : change.getResToAdd()) {
                  SymptomAssignmentInfo sympInfo = toAdd.get(resId);
                  if (sympInfo == null) {
                     sympInfo = new SymptomAssignmentInfo();
                     toAdd.put(resId, sympInfo);
                  }
                  sympInfo.add(symptomDefId, new SymptomSourceIdentifier(alertDefId, tsiId.getResourceId()));
               }
               for (Integer resId : change.getResToDel()) {
                  SymptomAssignmentInfo sympInfo = toRemove.get(resId);
                  if (sympInfo == null) {
                     sympInfo = new SymptomAssignmentInfo();
                     toRemove.put(resId, sympInfo);
                  }
                  sympInfo.add(symptomDefId, new SymptomSourceIdentifier(alertDefId, tsiId.getResourceId()));
               }
            }
         }
         else {
            notUsed.add(tsiId);
         }
      }

      if (!toAdd.isEmpty() || !toRemove.isEmpty()) {
         // Removals are passed first and additions second, so a resource in both maps has its
         // removal applied before its addition within one update.
         resChanged.addAll(updateResSympRegion(toRemove, toAdd));
      }

      if (!resChanged.isEmpty()) {
         notifyResources(resChanged);
      }

      return notUsed;
   }

   /**
    * Only keys primary on this member are checked, so each member handles its own slice of a
    * broadcast. Matching ids are returned as document ids; ids that cannot be translated are
    * logged and left out.
    */
   private Set<XDBDocumentID> getLocalAssignedResourcesByAlertDef(String alertDefId) {
      Set<XDBDocumentID> resIds = new HashSet<XDBDocumentID>();
      Region<Integer, AlertSymptomAssignmentUtil.PolicyIdInfo> localData =
            PartitionRegionHelper.getLocalPrimaryData(resPolicyIdRegion);
      for (Integer rid : localData.keySet()) {
         AlertSymptomAssignmentUtil.ResolvedProblemSymptomPolicyInfo policyInfo = getResolvedPolicyInfo(rid);
         if (policyInfo != null && policyInfo.hasAlertDef(alertDefId)) {
            XDBDocumentID xdbId = resourceDataCachingService.getIdByIntegerId(rid);
            if (xdbId != null) {
               resIds.add(xdbId);
            }
            else {
               logger.error("Failed to get xdb document id for resource " + rid);
            }
         }
      }
      return resIds;
   }

   /**
    * Checks the local primary keys of the symptom region, so only resources with an entry there
    * are found. A resource matches when its policy uses any of the symptoms directly or when any
    * of the symptoms is assigned to it from elsewhere.
    */
   private Set<Integer> getLocalAssignedResourcesBySympDef(Set<String> sympDefIds) {
      Set<Integer> resIds = new HashSet<Integer>();
      Region<Integer, AlertSymptomAssignmentUtil.SymptomAssignmentInfo> localSymptomData =
            PartitionRegionHelper.getLocalPrimaryData(resSympRegion);
      for (Integer rid : localSymptomData.keySet()) {
         ResolvedProblemSymptomPolicyInfo policyInfo = getResolvedPolicyInfo(rid);
         if (policyInfo != null && policyInfo.hasAnySympDef(sympDefIds)) {
            resIds.add(rid);
         }
         else {
            SymptomAssignmentInfo sympInfo = resSympRegion.get(rid);
            if (sympInfo != null && sympInfo.hasAnySympDef(sympDefIds)) {
               resIds.add(rid);
            }
         }
      }
      return resIds;
   }

   /**
    * Combines both maps' keys and issues one update per resource with whichever side exists,
    * passing null for the other. Either map may be null. It returns the resources whose update
    * reported a change.
    */
   private Set<Integer> updateResSympRegion(Map<Integer, SymptomAssignmentInfo> toRemove,
         Map<Integer, SymptomAssignmentInfo> toAdd) {
      Set<Integer> resChanged = new HashSet<Integer>();
      Set<Integer> keys = new HashSet<Integer>();
      if (toRemove != null) {
         keys.addAll(toRemove.keySet());
      }
      if (toAdd != null) {
         keys.addAll(toAdd.keySet());
      }

      for (Integer rid : keys) {
         SymptomAssignmentInfo sympRemove = toRemove == null ? null : toRemove.get(rid);
         SymptomAssignmentInfo sympAdd = toAdd == null ? null : toAdd.get(rid);
         if (updateResSympRegion(rid, sympRemove, sympAdd)) {
            resChanged.add(rid);
         }
      }
      return resChanged;
   }

   /**
    * The remove-then-add for one resource goes through the analytics internal client. Callers
    * treat a true value in its result as a change in that resource's stored assignment.
    */
   private boolean updateResSympRegion(Integer resId, SymptomAssignmentInfo remove, SymptomAssignmentInfo add) {
      return (Boolean)AnalyticsMain.analytics.getAnalyticsInternalClient().updateResSympRegion(resId,
            remove, add).getValue();
   }

   /**
    * Removes every rule index of the given alert definition from the TSI entries primary on this
    * member. TSIs without such an index are also passed through the update, which finds the set
    * unchanged and writes nothing.
    */
   private void removeTsiPopulationRuleRegion(String alertDefId) {
      final Region<TSIIdentifier, Set<AlertSymptomAssignmentUtil.PopulationRuleIndex>> tsiPopulationRuleRegionLocalData =
            PartitionRegionHelper.getLocalPrimaryData(tsiPopulationRuleRegion);
      for (TSIIdentifier tsiId : tsiPopulationRuleRegionLocalData.keySet()) {
         Set<PopulationRuleIndex> ruleToRemove = new HashSet<PopulationRuleIndex>();
         Set<PopulationRuleIndex> ruleSet = tsiPopulationRuleRegion.get(tsiId);
         for (PopulationRuleIndex ruleIndex : ruleSet) {
            if (ruleIndex.getAlertDefId().equals(alertDefId)) {
               ruleToRemove.add(ruleIndex);
            }
         }

         updateTsiPopulationRuleRegion(tsiId, ruleToRemove, null);
      }
   }

   /**
    * Optimistic update: it reads the current set, copies it, removes and then adds, and writes
    * with putIfAbsent when there was no entry or with a conditional replace when there was. An
    * unchanged set counts as success without a write. Example: {a,b} with remove {a} and add {c}
    * becomes {b,c}. An emptied set is stored as empty, not removed.
    */
   private void updateTsiPopulationRuleRegion(TSIIdentifier tsiId, Set<PopulationRuleIndex> remove,
         Set<PopulationRuleIndex> add) {
      int retry = 0;
      try {
         while (retry < TRIALS) {
            Set<PopulationRuleIndex> rulesOrig = tsiPopulationRuleRegion.get(tsiId);
            Set<PopulationRuleIndex> rulesNew = new HashSet<PopulationRuleIndex>();
            if (rulesOrig != null) {
               rulesNew.addAll(rulesOrig);
            }
            if (remove != null) {
               rulesNew.removeAll(remove);
            }
            if (add != null) {
               rulesNew.addAll(add);
            }
            // Geode's replace(key, old, new) writes only while the stored value still equals
            // rulesOrig, so a concurrent writer makes this attempt fail and retry from a fresh
            // read.
            if (rulesOrig == null ? tsiPopulationRuleRegion.putIfAbsent(tsiId, rulesNew) == null
                  : (rulesNew.equals(rulesOrig) || tsiPopulationRuleRegion.replace(tsiId, rulesOrig, rulesNew))) {
               break;
            }
            if (logger.isDebugEnabled()) {
               logger.debug("putIfAbsent/replace in tsi population rule cache failed, retry after " + BACKOFF_TIME
                     + "ms. ");
            }
            Thread.sleep(BACKOFF_TIME);
            retry++;
         }
      }
      catch (Exception e) {
         logger.error("Unable to update tsi population rule cache for tsi " + tsiId, e);
         return;
      }
      // retry reaches TRIALS only when every attempt lost the race. The return in the catch block
      // skips this message after an exception, including an interrupted sleep.
      if (retry >= TRIALS) {
         logger.error("After " + TRIALS
               + " trials had to give up updating tsi population rule cahce for tsiId " + tsiId);
      }
   }

   /**
    * Single-resource wrapper that returns an empty map when the integer id has no document id.
    */
   private Map<Integer, SymptomAssignmentInfo> calculateSymptomAssignment(Set<String> assignedAlertDefIds,
         Integer resId) {
      XDBDocumentID xdbId = resourceDataCachingService.getIdByIntegerId(resId);
      if (xdbId == null) {
         logger.info("Cannot get resource xdb id from integer id " + resId);
         return Collections.emptyMap();
      }

      Set<XDBDocumentID> assignedResIds = new HashSet<XDBDocumentID>(1);
      assignedResIds.add(xdbId);

      return calculateSymptomAssignment(assignedAlertDefIds, assignedResIds);
   }

   /**
    * Looks each alert definition up in the local definition cache, skips ids it cannot find, and
    * expands the symptom set of every alert state into one result map keyed by target resource.
    */
   private Map<Integer, SymptomAssignmentInfo> calculateSymptomAssignment(Set<String> alertDefIds,
         Set<XDBDocumentID> assignedResIds) {
      Map<Integer, SymptomAssignmentInfo> resSympMap = new HashMap<Integer, SymptomAssignmentInfo>();
      for (String alertDefId : alertDefIds) {
         AlertDefinitionData alertDef = AlertDefinitionCache.getInstance().getAlertDefinition(alertDefId);
         if (alertDef == null) {
            logger.warn("Cannot get alert definition for id " + alertDefId);
            continue;
         }
         Set<AlertState> alertStates = alertDef.getAlertStates();
         if (alertStates != null) {
            for (AlertState alertState : alertStates) {
               calculateSymptomAssignment(resSympMap, alertState.getSymptoms(), assignedResIds,
                     alertDef.getAlertDefinitionId());
            }
         }
      }
      return resSympMap;
   }

   /**
    * Uses the given definition object instead of the cache, so change handling can compute
    * assignments for both the old and the new version of a definition.
    */
   private Map<Integer, SymptomAssignmentInfo> calculateSymptomAssignment(AlertDefinitionData alertDefData,
         Set<XDBDocumentID> assignedResIds) {
      Map<Integer, SymptomAssignmentInfo> resSympMap = new HashMap<Integer, SymptomAssignmentInfo>();
      Set<AlertState> alertStates = alertDefData.getAlertStates();
      if (alertStates != null) {
         for (AlertState alertState : alertStates) {
            calculateSymptomAssignment(resSympMap, alertState.getSymptoms(), assignedResIds,
                  alertDefData.getAlertDefinitionId());
         }
      }
      return resSympMap;
   }

   /**
    * Collects, for each symptom, every symptom id listed in its badge relation map across all
    * resource kinds. The result may hold duplicates, which the caller removes by putting it into a
    * set.
    */
   private Collection<String> getOverriddenSymptoms(Collection<String> symptomIds) {
      List<String> overridSymps = new ArrayList<String>();
      for (String symptomId : symptomIds) {
         Map<ResourceKindKey, String> overriddenSymptomsMap =
               SymptomDefinitionCache.getInstance().getBadgeSymptomRelation(symptomId);
         if (overriddenSymptomsMap != null && !overriddenSymptomsMap.isEmpty()) {
            overridSymps.addAll(overriddenSymptomsMap.values());
         }
      }
      return overridSymps;
   }

   /**
    * For a plain symptom set, it takes the listed symptoms plus their badge relation symptoms and
    * finds, for each symptom and source resource, the target resources by relation. SELF means the
    * source itself when its kind matches; CHILD and PARENT mean related resources of the symptom's
    * exact kind; every other relation means members of a population identified by a TSI. Each
    * target records the symptom with the alert definition and the source resource. Composite sets
    * recurse.
    */
   private void calculateSymptomAssignment(Map<Integer, SymptomAssignmentInfo> resSympMap, AbstractSymptomSet symptom,
         Set<XDBDocumentID> assignedResIds, String alertDefId) {
      if (symptom instanceof SymptomSet) {
         SymptomSet simpleSymptom = (SymptomSet)symptom;
         RelationTypeEnum relation = simpleSymptom.getAppliesToRelation();
         Collection<String> overridSymps = getOverriddenSymptoms(simpleSymptom.getSymptoms());
         Set<String> allSymptoms = new HashSet<String>(simpleSymptom.getSymptoms());
         allSymptoms.addAll(overridSymps);
         for (String symptomId : allSymptoms) {
            SymptomDefinitionData sympData =
                  SymptomDefinitionCache.getInstance().getSymptomDefinitionData(symptomId);
            if (sympData == null) {
               logger.warn("Cannot get symptom definition for id " + symptomId);
               continue;
            }
            for (XDBDocumentID resXdbId : assignedResIds) {
               Set<Integer> resToApply = null;
               if (relation == RelationTypeEnum.SELF) {
                  ResourceKey resKey = resourceDataCachingService.getResourceKeyByUUID(resXdbId.getUUID());
                  if (resKey == null) {
                     continue;
                  }
                  // A symptom defined for all adapter kinds or all resource kinds is skipped for a
                  // resource whose own kind has an overriding symptom in the badge relation.
                  if ("ALL".equals(sympData.getAdapterKind()) || "All".equals(sympData.getResourceKind())) {
                     String overridingSymptomId =
                           SymptomDefinitionCache.getInstance().getBadgeSymptomRelation(symptomId,
                                 new ResourceKindKey(resKey.getAdapterKind(), resKey.getResourceKind()));
                     if (overridingSymptomId != null) {
                        continue;
                     }
                  }
                  // The wildcards are the exact strings "ALL" for adapter kind and "All" for
                  // resource kind. Otherwise both kinds must equal the resource's kinds, or the
                  // source is skipped.
                  if (("ALL".equals(sympData.getAdapterKind()) || resKey.getAdapterKind().equals(
                        sympData.getAdapterKind()))
                        && ("All".equals(sympData.getResourceKind()) || resKey.getResourceKind().equals(
                              sympData.getResourceKind()))) {
                     resToApply = Collections.singleton(resXdbId.getInternalId());
                  }
                  else {
                     continue;
                  }
               }
               else if (relation == RelationTypeEnum.CHILD) {
                  resToApply =
                        convertResourceIds(getChildResources(
                              Collections.singleton(resXdbId),
                              sympData.getAdapterKind(),
                              sympData.getResourceKind()));
               }
               else if (relation == RelationTypeEnum.PARENT) {
                  resToApply =
                        convertResourceIds(getParentResources(
                              Collections.singleton(resXdbId),
                              sympData.getAdapterKind(),
                              sympData.getResourceKind()));
               }
               else {
                  TSIIdentifier tsiId = null;
                  // A TST identifier is built from the source resource and the set's test string.
                  // Other population relations use the symptom's adapter and resource kind
                  // instead.
                  if (relation == RelationTypeEnum.TST) {
                     tsiId =
                           new TSIIdentifier(relation, resXdbId.getInternalId(), null, null,
                                 simpleSymptom.getTstString());
                  }
                  else {
                     tsiId =
                           new TSIIdentifier(relation, resXdbId.getInternalId(), sympData.getAdapterKind(),
                                 sympData.getResourceKind(), null);
                  }
                  resToApply = PopulationSymptomTSICache.getInstance().getResources(tsiId);
                  // Registers this alert and symptom pair on the TSI so that later membership
                  // changes in notifyTsiChange update the assignment.
                  PopulationRuleIndex ruleIndex = new PopulationRuleIndex(alertDefId, symptomId);
                  updateTsiPopulationRuleRegion(tsiId, null,
                        Collections.singleton(ruleIndex));
               }
               for (Integer resId : resToApply) {
                  SymptomAssignmentInfo assignInfo = resSympMap.get(resId);
                  if (assignInfo == null) {
                     assignInfo = new SymptomAssignmentInfo();
                     resSympMap.put(resId, assignInfo);
                  }
                  assignInfo.add(symptomId, new SymptomSourceIdentifier(alertDefId, resXdbId.getInternalId()));
               }
            }
         }
      }
      else if (symptom instanceof CompositeSymptomSet) {
         CompositeSymptomSet compositeSymptom = (CompositeSymptomSet)symptom;
         for (AbstractSymptomSet symptomRef : compositeSymptom.getSymptomSet()) {
            calculateSymptomAssignment(resSympMap, symptomRef, assignedResIds, alertDefId);
         }
      }
   }

   /**
    * Stores the effective policy id with the flag not initialized and warms the policy info
    * region. putIfAbsent keeps an entry written concurrently, for example an initialized one from
    * a full load. It does nothing when the policy id cannot be found.
    */
   private void initializePolicyAssignment(Integer resourceId) {
      if (logger.isDebugEnabled()) {
         logger.debug("initialize policy assignment for " + resourceId);
      }
      UUID policyId = getPolicyId(resourceId);
      if (policyId == null) {
         logger.error("Failed to get policy id for resource " + resourceId);
         return;
      }
      getPolicyInfo(policyId);

      PolicyIdInfo info = new PolicyIdInfo(policyId, false);
      resPolicyIdRegion.putIfAbsent(resourceId, info);
   }

   /**
    * Computes a resource's assignments on first access. Its own policy's alert definitions are
    * applied and notified at once. It then gathers PARENT-relation symptoms from children,
    * CHILD-relation symptoms from parents, and population rules of the TSIs containing the
    * resource, all matched to this resource's exact kind. These are applied in one add-only
    * update, and the resource is then marked initialized. Relatives without policy entries get one
    * created along the way.
    */
   private void initializeSymptomAssignment(Integer resourceId) {
      if (logger.isDebugEnabled()) {
         logger.debug("initialize symptom assignment for " + resourceId);
      }
      XDBDocumentID resSelf = resourceDataCachingService.getIdByIntegerId(resourceId);
      if (resSelf == null) {
         logger.error("Cannot get xdb id from integer id " + resourceId);
         return;
      }
      ResourceKey resourceKey = resourceDataCachingService.getResourceKey(resSelf);
      if (resourceKey == null) {
         logger.error("Failed to get resource key for resource: " + resourceId);
         return;
      }
      // first handle SELF relation
      ResolvedProblemSymptomPolicyInfo policyInfo = getResolvedPolicyInfo(resourceId);
      if (policyInfo != null && policyInfo.getAlertDefIds() != null && !policyInfo.getAlertDefIds().isEmpty()) {
         Map<Integer, SymptomAssignmentInfo> assignment =
               calculateSymptomAssignment(policyInfo.getAlertDefIds(), resourceId);
         Set<Integer> resChanged = updateResSympRegion((Map<Integer, SymptomAssignmentInfo>)null, assignment);
         if (!resChanged.isEmpty()) {
            notifyResources(resChanged);
         }
      }

      // handle symptom assignment from other resources
      Map<SymptomSourceIdentifier, Set<String>> alertSymptoms =
            new HashMap<SymptomSourceIdentifier, Set<String>>();

      // 1. find all child resources
      Set<XDBDocumentID> resChild = getChildResources(resSelf);
      for (XDBDocumentID resId : resChild) {
         Integer rid = resId.getInternalId();
         if (resPolicyIdRegion.get(rid) == null) {
            initializePolicyAssignment(rid);
         }
         policyInfo = getResolvedPolicyInfo(rid);
         // Unlike the SELF step, this does not check getAlertDefIds for null before calling
         // isEmpty.
         if (policyInfo != null && !policyInfo.getAlertDefIds().isEmpty()) {
            for (String alertDefId : policyInfo.getAlertDefIds()) {
               AlertDefinitionData alertDefData =
                     AlertDefinitionCache.getInstance().getAlertDefinition(alertDefId);
               if (alertDefData == null) {
                  logger.warn("Failed to get alert definition data for " + alertDefId);
                  continue;
               }
               Set<String> symptoms =
                     getSymptomsByRelation(alertDefData, RelationTypeEnum.PARENT, resourceKey.getAdapterKind(),
                           resourceKey.getResourceKind());
               if (!symptoms.isEmpty()) {
                  // Keys combine the alert definition with the related resource, so each child or
                  // parent contributes its own source entry.
                  alertSymptoms.put(new SymptomSourceIdentifier(alertDefId, rid), symptoms);
               }
            }
         }
      }

      // 2. find all parent resources
      Set<XDBDocumentID> resParent = getParentResources(resSelf);
      for (XDBDocumentID resId : resParent) {
         Integer rid = resId.getInternalId();
         if (resPolicyIdRegion.get(rid) == null) {
            initializePolicyAssignment(rid);
         }
         policyInfo = getResolvedPolicyInfo(rid);
         if (policyInfo != null && !policyInfo.getAlertDefIds().isEmpty()) {
            for (String alertDefId : policyInfo.getAlertDefIds()) {
               AlertDefinitionData alertDefData =
                     AlertDefinitionCache.getInstance().getAlertDefinition(alertDefId);
               if (alertDefData == null) {
                  logger.warn("Failed to get alert definition data for " + alertDefId);
                  continue;
               }
               Set<String> symptoms =
                     getSymptomsByRelation(alertDefData, RelationTypeEnum.CHILD, resourceKey.getAdapterKind(),
                           resourceKey.getResourceKind());
               if (!symptoms.isEmpty()) {
                  alertSymptoms.put(new SymptomSourceIdentifier(alertDefId, rid), symptoms);
               }
            }
         }
      }

      // 3. find all tsi based symptoms
      Set<TSIIdentifier> tsiSet = PopulationSymptomTSICache.getInstance().getTsiForResource(resourceId);
      if (!tsiSet.isEmpty()) {
         for (TSIIdentifier tsi : tsiSet) {
            Set<PopulationRuleIndex> indexSet = tsiPopulationRuleRegion.get(tsi);
            if (indexSet != null && !indexSet.isEmpty()) {
               for (PopulationRuleIndex index : indexSet) {
                  SymptomSourceIdentifier sympSourceId =
                        new SymptomSourceIdentifier(index.getAlertDefId(), tsi.getResourceId());
                  // A TSI source key can equal a key already added from a child or parent, in
                  // which case the symptom joins that existing set instead of replacing it.
                  Set<String> symptomIds = alertSymptoms.get(sympSourceId);
                  if (symptomIds == null) {
                     symptomIds = new HashSet<String>();
                     alertSymptoms.put(sympSourceId, symptomIds);
                  }
                  symptomIds.add(index.getSymptomDefId());
               }
            }
         }
      }

      // 4. update symptom region
      SymptomAssignmentInfo sympInfo = new SymptomAssignmentInfo();
      if (!alertSymptoms.isEmpty()) {
         for (Entry<SymptomSourceIdentifier, Set<String>> entry : alertSymptoms.entrySet()) {
            sympInfo.add(entry.getValue(), entry.getKey());
         }
      }
      // The result of this final update is not used for notification. The resource is
      // uninitialized at this point, so notifyResources would have filtered it out anyway.
      updateResSympRegion(resourceId, null, sympInfo);

      markSymptomAssignmentInitialized(resourceId);
   }

   /**
    * Sets the initialized flag with the same copy and conditional replace retry as the TSI
    * updates. It stops without writing when the entry is gone or already initialized. It returns
    * true only when this call made the change, and false after an exception.
    */
   private boolean markSymptomAssignmentInitialized(Integer resId) {
      boolean changed = false;
      int retry = 0;
      try {
         while (retry < TRIALS) {
            PolicyIdInfo infoOrig = resPolicyIdRegion.get(resId);
            if (infoOrig == null || infoOrig.isInitialized()) {
               // removed from the cache or already initialized concurrently
               break;
            }
            PolicyIdInfo infoNew = new PolicyIdInfo(infoOrig);
            infoNew.setInitialized(true);
            if (resPolicyIdRegion.replace(resId, infoOrig, infoNew)) {
               changed = true;
               break;
            }
            if (logger.isDebugEnabled()) {
               logger.debug("replace in resoure policy id cache failed, retry after " + BACKOFF_TIME + "ms. ");
            }
            Thread.sleep(BACKOFF_TIME);
            retry++;
         }
      }
      catch (Exception e) {
         logger.error("Unable to update resource policy id cache for resource " + resId, e);
         return false;
      }
      if (retry >= TRIALS) {
         logger.error("After " + TRIALS
               + " trials had to give up updating resource policy id cahce for resource " + resId);
      }
      return changed;
   }

   /**
    * Collects the symptoms of every alert state that use the given relation and match the given
    * kinds exactly.
    */
   private Set<String> getSymptomsByRelation(AlertDefinitionData alertDef, RelationTypeEnum relation,
         String adapterKind, String resourceKind) {
      Set<String> result = new HashSet<String>();
      for (AlertState alertState : alertDef.getAlertStates()) {
         result.addAll(getSymptomsByRelation(alertState.getSymptoms(), relation, adapterKind, resourceKind));
      }
      return result;
   }

   /**
    * Unlike SELF assignment there is no "ALL" or "All" wildcard here. Example: a CHILD symptom
    * defined for kind (A, VM) is returned for adapterKind A and resourceKind VM and for no other
    * kind.
    */
   private Set<String> getSymptomsByRelation(AbstractSymptomSet symptom, RelationTypeEnum relation,
         String adapterKind, String resourceKind) {
      Set<String> result = new HashSet<String>();
      if (symptom instanceof SymptomSet) {
         SymptomSet simpleSymptom = (SymptomSet)symptom;
         if (simpleSymptom.getAppliesToRelation() == relation) {
            for (String symptomId : simpleSymptom.getSymptoms()) {
               SymptomDefinitionData sympData =
                     SymptomDefinitionCache.getInstance().getSymptomDefinitionData(symptomId);
               if (sympData == null) {
                  logger.error("Cannot get symptom definition for symptom id " + symptomId);
                  continue;
               }
               if (sympData.getAdapterKind().equals(adapterKind) && sympData.getResourceKind().equals(resourceKind)) {
                  result.add(symptomId);
               }
            }
         }
      }
      else if (symptom instanceof CompositeSymptomSet) {
         CompositeSymptomSet compositeSymptom = (CompositeSymptomSet)symptom;
         for (AbstractSymptomSet symptomRef : compositeSymptom.getSymptomSet()) {
            result.addAll(getSymptomsByRelation(symptomRef, relation, adapterKind, resourceKind));
         }
      }

      return result;
   }

   /**
    * Maps document ids to their internal integer ids. A result set holds each id once.
    */
   private Set<Integer> convertResourceIds(Set<XDBDocumentID> xdbIds) {
      Set<Integer> resIds = new HashSet<Integer>(xdbIds.size());
      for (XDBDocumentID xdbId : xdbIds) {
         resIds.add(xdbId.getInternalId());
      }
      return resIds;
   }

   /**
    * Returns the immediate children of one resource as reported by the relationship query, with no
    * kind filter, or an empty set when there are none.
    */
   private Set<XDBDocumentID> getChildResources(XDBDocumentID resourceId) {
      Set<XDBDocumentID> resourceIds = new HashSet<XDBDocumentID>(1);
      resourceIds.add(resourceId);
      Map<XDBDocumentID, Set<XDBDocumentID>> resources =
            resourceDataCachingService.queryChildRelationships(resourceIds, false);

      Set<XDBDocumentID> result = null;
      if (resources != null) {
         result = resources.get(resourceId);
      }
      if (result == null) {
         result = Collections.emptySet();
      }
      return result;
   }

   /**
    * Returns children of all the given resources whose adapter and resource kind both equal the
    * given pair, merged into one set.
    */
   private Set<XDBDocumentID> getChildResources(Set<XDBDocumentID> resourceIds, String adapterKind,
         String resourceKind) {
      Set<XDBDocumentID> children = new HashSet<XDBDocumentID>();
      Map<XDBDocumentID, Set<XDBDocumentID>> resources =
            resourceDataCachingService.queryChildRelationships(resourceIds, false);
      if (resources != null) {
         for (Set<XDBDocumentID> idSet : resources.values()) {
            for (XDBDocumentID id : idSet) {
               ResourceKey resourceKey = resourceDataCachingService.getResourceKey(id);
               if (resourceKey.getAdapterKind().equals(adapterKind)
                     && resourceKey.getResourceKind().equals(resourceKind)) {
                  children.add(id);
               }
            }
         }
      }
      return children;
   }

   /**
    * Parent counterpart of the single-resource child lookup. It returns an empty set when the
    * query reports nothing.
    */
   private Set<XDBDocumentID> getParentResources(XDBDocumentID resourceId) {
      Set<XDBDocumentID> resourceIds = new HashSet<XDBDocumentID>(1);
      resourceIds.add(resourceId);
      Map<XDBDocumentID, Set<XDBDocumentID>> resources =
            resourceDataCachingService.queryParentRelationships(resourceIds, false);
      Set<XDBDocumentID> result = null;
      if (resources != null) {
         result = resources.get(resourceId);
      }
      if (result == null) {
         result = Collections.emptySet();
      }
      return result;
   }

   /**
    * Parent counterpart of the kind-filtered child lookup.
    */
   private Set<XDBDocumentID> getParentResources(Set<XDBDocumentID> resourceIds, String adapterKind,
         String resourceKind) {
      Set<XDBDocumentID> parents = new HashSet<XDBDocumentID>();
      Map<XDBDocumentID, Set<XDBDocumentID>> resources =
            resourceDataCachingService.queryParentRelationships(resourceIds, false);
      if (resources != null) {
         for (Set<XDBDocumentID> idSet : resources.values()) {
            for (XDBDocumentID id : idSet) {
               ResourceKey resourceKey = resourceDataCachingService.getResourceKey(id);
               if (resourceKey.getAdapterKind().equals(adapterKind)
                     && resourceKey.getResourceKind().equals(resourceKind)) {
                  parents.add(id);
               }
            }
         }
      }
      return parents;
   }

   /**
    * Removes from the caller's set every resource that has no policy entry or is not yet
    * initialized, because those compute their assignments on first access anyway. It then asks the
    * control client to reload caches for the rest. The caller's set is modified. Example: {1,2,3}
    * where 2 is uninitialized notifies {1,3}.
    */
   private void notifyResources(Set<Integer> resChanged) {
      if (!resChanged.isEmpty()) {
         Set<Integer> notLoaded = new HashSet<Integer>();
         for (Integer rid : resChanged) {
            PolicyIdInfo info = resPolicyIdRegion.get(rid);
            if (info == null || !info.isInitialized()) {
               notLoaded.add(rid);
               continue;
            }
         }
         resChanged.removeAll(notLoaded);
      }
      if (!resChanged.isEmpty()) {
         logger.info("notify alert and symptom assignment changes to resources: " + resChanged);
         AnalyticsControlClient.loadResourceCaches(resChanged, true);
      }
   }

   /**
    * Debug dump of assigned symptoms, policy ids, alert definitions and direct symptoms. A null
    * argument means every resource with a policy entry.
    */
   private void printCache(Set<Integer> resIds) {
      // resource symptom cache
      if (resIds == null) {
         resIds = resPolicyIdRegion.keySet();
      }
      for (Integer rid : resIds) {
         logger.debug("resource id = " + rid);
         SymptomAssignmentInfo info = resSympRegion.get(rid);
         if (info != null) {
            logger.debug("symptoms = " + info.getAssignedSymptoms());
         }
      }
      // policy cache
      for (Integer rid : resIds) {
         logger.debug("resource id = " + rid);
         PolicyIdInfo policyIdInfo = resPolicyIdRegion.get(rid);
         if (policyIdInfo != null) {
            logger.debug("policyId = " + policyIdInfo.getPolicyId());
         }
         ResolvedProblemSymptomPolicyInfo info = getResolvedPolicyInfo(rid);
         if (info != null) {
            logger.debug("problems = " + info.getAlertDefIds());
            logger.debug("direct symptoms = " + info.getSympDefIds());
         }
      }
   }

   /**
    * Thread that batches deleted resource ids. About once a minute it takes the current batch and
    * runs cleanup on it, requeuing the whole batch when any resource could not be updated. An
    * interrupt during the sleep ends the thread.
    */
   public class CacheCleanupProcessor extends BaseThread {

      private List<Integer> deletedResources = new ArrayList<Integer>();

      public CacheCleanupProcessor(String name) {
         super(name);
      }

      @Override
      public void run() {
         while (!checkStopEvent()) {
            try {
               Thread.sleep(TimeUnit.MINUTES.toMillis(1));
            }
            catch (InterruptedException e) {
               logger.error("Interruprted while trying to sleep", e);
               return;
            }

            try {
               List<Integer> workList = null;
               // The list is swapped under the lock so add can keep accepting ids while cleanup
               // runs; ids added meanwhile go into the next batch.
               synchronized (this) {
                  workList = deletedResources;
                  deletedResources = new ArrayList<Integer>();
               }
               if (workList != null && !workList.isEmpty()) {
                  Set<Integer> resourceIds = new HashSet<Integer>(workList);
                  if (!cleanup(resourceIds)) {
                     add(resourceIds);
                  }
               }
            }
            catch (Exception e) {
               logger.error("Exception in ChangeProcessor thread", e);
            }
         }
      }

      public void add(Integer resourceId) {
         synchronized (this) {
            deletedResources.add(resourceId);
         }
      }

      public void add(Set<Integer> resourceIds) {
         synchronized (this) {
            deletedResources.addAll(resourceIds);
         }
      }
   }

   /**
    * Strips the deleted resources as symptom sources from every local primary entry of the symptom
    * region, then notifies the resources whose symptom set actually changed. It returns false when
    * any entry gave up after its retries or threw.
    */
   private boolean cleanup(Set<Integer> resourceIds) {
      if (logger.isDebugEnabled()) {
         logger.debug("clean up symptom definition assigned from deleted resources: " + resourceIds);
      }
      boolean completed = true;
      Set<Integer> localResIds = PartitionRegionHelper.getLocalPrimaryData(resSympRegion).keySet();
      if (localResIds.isEmpty()) {
         return completed;
      }
      Set<Integer> resChanged = new HashSet<Integer>();
      for (Integer rid : localResIds) {
         if (!cleanupInt(rid, resourceIds, resChanged)) {
            completed = false;
         }
      }
      if (!resChanged.isEmpty()) {
         notifyResources(resChanged);
      }

      return completed;
   }

   /**
    * Uses the same copy and conditional replace retry loop. A missing entry, or one with no source
    * from the deleted resources, is treated as success. A change is reported only when the
    * assigned symptom set differs; a symptom still supplied by another source is not reported. It
    * returns true unless every attempt failed or an exception occurred.
    */
   private boolean cleanupInt(Integer resourceId, Set<Integer> deleteResIds, Set<Integer> resChanged) {
      try {
         int retry = 0;
         while (retry < TRIALS) {
            SymptomAssignmentInfo infoOrig = resSympRegion.get(resourceId);
            if (infoOrig == null) {
               break;
            }
            SymptomAssignmentInfo infoNew = new SymptomAssignmentInfo(infoOrig);
            if (!infoNew.cleanup(deleteResIds)) {
               break;
            }
            if (resSympRegion.replace(resourceId, infoOrig, infoNew)) {
               if (!infoOrig.getAssignedSymptoms().equals(infoNew.getAssignedSymptoms())) {
                  resChanged.add(resourceId);
               }
               break;
            }
            if (logger.isDebugEnabled()) {
               logger.debug("putIfAbsent/replace in symptom assignment cache failed, retry after " + BACKOFF_TIME
                     + "ms. ");
            }
            Thread.sleep(BACKOFF_TIME);
            retry++;
         }
         return retry < TRIALS;
      }
      catch (Exception e) {
         logger.error("Unable to update symptom assignment cache for resource " + resourceId, e);
         return false;
      }
   }

   /**
    * Wraps a single-thread scheduled executor whose thread carries the given name. It runs the
    * task first after one second and then with the configured delay in seconds between runs, so
    * runs never overlap.
    */
   public class ChangeProcessor {

      private final ScheduledThreadPoolExecutor executor;

      private ChangeProcessorTask               task = new ChangeProcessorTask();

      public ChangeProcessor(final String name) {
         executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
               return new Thread(r, name);
            }
         });
      }

      public void start() {
         logger.log(CustomLogLevel.information, "Scheduling ChangeProcessor thread");
         AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();
         executor.scheduleWithFixedDelay(task, 1,
               analyticsConfiguration.getAlertSymptomAsgnCacheChangeProcessorThreadInterval(), TimeUnit.SECONDS);
      }

      public void stop() {
         if (executor != null) {
            executor.shutdownNow();
         }
         task.leaderAliveExecutor.shutdownNow();
      }

      public void add(ChangeEvent change) {
         task.add(change);
      }
   }

   /**
    * Holds queued change events. On the leader each run posts all queued and held-back events. On
    * another node whose leader answers, only resource and relationship events are posted and the
    * rest are held in prevChangeList until the next run, which replaces the held list or clears it
    * when nothing new arrived. When the leader does not answer, this node posts everything itself.
    */
   private class ChangeProcessorTask implements Runnable {

      /**
       * Only changeList is shared with add and is always swapped under the lock. prevChangeList is
       * touched only by the single executor thread.
       */
      private ArrayList<ChangeEvent>   changeList     = new ArrayList<ChangeEvent>();
      private ArrayList<ChangeEvent>   prevChangeList = null;
      private RemoteExecutor           remoteExecutor = (RemoteExecutor)SpringService.getInstance().getBean(
                                                                 "remoteExecutor", RemoteExecutor.class);
      private AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
      private ExecutorService leaderAliveExecutor = Executors.newSingleThreadExecutor();

      @Override
      public void run() {
         // Checked without the lock; an event added at the same moment simply waits for the next
         // run.
         if (changeList.isEmpty() && prevChangeList == null) {
            return;
         }
         ArrayList<ChangeEvent> workList = null;
         try {
            boolean isLeader = remoteExecutor.isLeaderNode();
            if (isLeader) {
               synchronized (this) {
                  workList = changeList;
                  changeList = new ArrayList<ChangeEvent>();
               }
               if (prevChangeList != null) {
                  workList.addAll(prevChangeList);
                  prevChangeList = null;
               }
               postActivity(workList);
            }
            else {
               boolean leaderAlive = isLeaderAlive();
               if (leaderAlive) {
                  synchronized (this) {
                     if (changeList.isEmpty()) {
                        prevChangeList = null;
                        return;
                     }
                     workList = changeList;
                     changeList = new ArrayList<ChangeEvent>();
                  }
                  prevChangeList = sendSelectedChanges(workList);
               }
               else {
                  synchronized (this) {
                     workList = changeList;
                     changeList = new ArrayList<ChangeEvent>();
                  }
                  if (prevChangeList != null) {
                     workList.addAll(prevChangeList);
                     prevChangeList = null;
                  }
                  postActivity(workList);
               }
            }
         }
         catch (Exception e) {
            // On failure the drained list, including any held events merged into it, is put back
            // on the queue for the next run.
            if (workList != null) {
               synchronized (this) {
                  changeList.addAll(workList);
               }
            }
            logger.error("Exception in ChangeProcessor task", e);
         }
      }

      /**
       * Posts the resource and relationship events and returns the others to be held. It returns
       * null when there is nothing to hold, and an empty list for empty input.
       */
      private ArrayList<ChangeEvent> sendSelectedChanges(ArrayList<ChangeEvent> changes) {
         if (changes.isEmpty()) {
            return new ArrayList<ChangeEvent>();
         }
         ArrayList<ChangeEvent> retList = new ArrayList<ChangeEvent>();
         ArrayList<ChangeEvent> toSend = new ArrayList<ChangeEvent>();
         for (ChangeEvent event : changes) {
            if ((event instanceof ResourceChange || event instanceof ResourceRelationshipChange)) {
               toSend.add(event);
            }
            else {
               retList.add(event);
            }
         }
         if (!toSend.isEmpty()) {
            postActivity(toSend);
         }
         if (retList.isEmpty()) {
            return null;
         }
         return retList;
      }

      /**
       * Runs the availability check on a separate executor with a one-minute limit. A timeout or
       * any error counts as not alive, which makes this node post events itself. The future is
       * cancelled in finally so that a stuck check is interrupted.
       */
      private boolean isLeaderAlive() {
         Callable<Boolean> task = new Callable<Boolean>() {
            @Override
            public Boolean call() {
               String leader = remoteExecutor.getLeaderNodeName();
               PlatformResult result =
                  analyticsClient.isMemberAvailable(getAnalyticsInstanceNameFromPers(leader));
               if (result.isSucceededCompletely()) {
                  return true;
               }
               else {
                  return false;
               }
            }
         };
         Future<Boolean> future = leaderAliveExecutor.submit(task);
         try {
            Boolean result = future.get(1, TimeUnit.MINUTES);
            return result.booleanValue();
         }
         catch (Exception ex) {
            logger.warn("Call to check if leader is alive failed. Message:" + ex.getMessage());
            return false;
         }
         finally {
            future.cancel(true);
         }
      }

      public void add(ChangeEvent change) {
         synchronized (this) {
            changeList.add(change);
         }
      }

      /**
       * Turns the leader's persistence node name into the matching KV store member name by keeping
       * the text after the VCOPS constant, a space and "Persistence-". Example: VCOPS + "
       * Persistence-node2" becomes VCOPS + " KVStore-node2". A name without that prefix has no
       * second part, and the resulting exception reaches isLeaderAlive as not alive.
       */
      private String getAnalyticsInstanceNameFromPers(String persistenceInstName) {
         if (persistenceInstName == null) {
            return null;
         }

         String[] split = persistenceInstName.split(CommonConstants.VCOPS + " " + "Persistence-");
         String instance = split[1];
         return CommonConstants.VCOPS + " " + "KVStore-" + instance;
      }

      /**
       * Keeps resource events, and relationship events by their parent, only when that resource is
       * primary on this node. All other events are kept. The filtered list goes to the activity
       * service.
       */
      void postActivity(ArrayList<ChangeEvent> changes) {
         if (logger.isDebugEnabled()) {
            logger.debug("post activity with number of events = " + changes.size());
         }
         ArrayList<ChangeEvent> changesToSend = new ArrayList<ChangeEvent>(changes.size());
         for (ChangeEvent change : changes) {
            if (change instanceof ResourceRelationshipChange) {
               ResourceRelationshipChange relationChange = (ResourceRelationshipChange)change;
               if (isLocalResource(relationChange.getParentId())) {
                  changesToSend.add(change);
               }
            }
            else if (change instanceof ResourceChange) {
               ResourceChange resourceChange = (ResourceChange)change;
               if (isLocalResource(resourceChange.getResourceId())) {
                  changesToSend.add(change);
               }
            }
            else {
               changesToSend.add(change);
            }
         }
         if (!changesToSend.isEmpty()) {
            AlertSymptomAssignmentActivities.getInstance().createActivity(changesToSend);
         }
      }

      /**
       * Creates an empty entry for an unknown id so the partitioned region places the key in a
       * bucket, then checks whether that bucket is primary locally. Every checked id therefore
       * ends up with an entry in the symptom region.
       */
      private boolean isLocalResource(Integer resId) {
         if (resSympRegion.get(resId) == null) {
            resSympRegion.putIfAbsent(resId, new SymptomAssignmentInfo());
         }
         Region<Integer, SymptomAssignmentInfo> localData = PartitionRegionHelper.getLocalPrimaryData(resSympRegion);
         return localData.keySet().contains(resId);
      }

      /**
       * Batch form of isLocalResource: it creates missing entries first, then filters the ids
       * against the local primary key set in one pass.
       */
      private Set<Integer> filterLocalResources(Set<Integer> resIds) {
         Set<Integer> result = new HashSet<Integer>();
         for (Integer resId : resIds) {
            if (resSympRegion.get(resId) == null) {
               resSympRegion.putIfAbsent(resId, new SymptomAssignmentInfo());
            }
         }
         Region<Integer, SymptomAssignmentInfo> localData = PartitionRegionHelper.getLocalPrimaryData(resSympRegion);
         Set<Integer> localResIds = localData.keySet();
         for (Integer resId : resIds) {
            if (localResIds.contains(resId)) {
               result.add(resId);
            }
         }
         return result;
      }
   }

   /**
    * Runs one resource's load. loadingFailed starts true so an exception or an item that never ran
    * counts as a failure. run stores the load method's result, where true means failed.
    */
   private class LoadResourceAlertSymptomAssignmentPartCacheWorkItem extends WorkItem {
      private final Integer                      resourceId;
      private boolean                            loadingFailed;
      private final Map<Integer, SymptomAssignmentInfo> resourceSymptomMap;

      public LoadResourceAlertSymptomAssignmentPartCacheWorkItem(Integer resourceId,
                                                                 Map<Integer, SymptomAssignmentInfo> resSympMap) {
         this.resourceId = resourceId;
         this.resourceSymptomMap = resSympMap;
         this.loadingFailed = true;
      }

      @Override
      public void run() {
         try {
            loadingFailed = loadAssignmentCacheForResource(resourceId, resourceSymptomMap);
         }
         catch (Exception e) {
            logger.error(e.getMessage(), e);
         }
      }

      public Integer getResourceId() {
         return resourceId;
      }

      public boolean isLoadingFailed() {
         return loadingFailed;
      }
   }

   /**
    * Sends one resource's merged assignment straight to the internal server as an add with nothing
    * removed. Exceptions are logged and the resource is not reported anywhere.
    */
   private class UpdateResSympRegionWorkItem extends WorkItem {
      private final Integer                 resourceId;
      private final SymptomAssignmentInfo sympAssInfo;

      public UpdateResSympRegionWorkItem(Integer resId, SymptomAssignmentInfo info) {
         this.resourceId = resId;
         this.sympAssInfo = info;
      }

      @Override
      public void run() {
         try {
            AnalyticsMain.analytics.getAnalyticsInternalServer().updateResSympRegion(resourceId, null, sympAssInfo);
         }
         catch (Exception e) {
            logger.error(e.getMessage(), e);
         }
      }
   }

   /**
    * Ignores events until the distributed analytics cache load task reports that its miscellaneous
    * load started. The first positive answer is remembered. Each event's process callback returns
    * the resources it affected; a failing event is logged and skipped, and the union of the rest
    * is notified once.
    */
   public void processChangeEvent(final List<ChangeEvent> changes) {
      if (!isMiscCacheLoadStarted) {
         DistributedTaskExecutor taskExecutor = AnalyticsMain.analytics.getTaskExecutor();
         if (taskExecutor != null) {
            DistributedTaskLoadAnalyticsCache task =
               (DistributedTaskLoadAnalyticsCache)taskExecutor.getTask(DistributedTaskLoadAnalyticsCache.class.getSimpleName());
            if (task != null) {
               isMiscCacheLoadStarted = task.isMiscCacheLoadStarted();
            }
         }
         if (!isMiscCacheLoadStarted) {
            return;
         }
      }

      if (logger.isDebugEnabled()) {
         logger.debug("update cache with number of events = " + changes.size());
      }

      Set<Integer> resChanged = new HashSet<Integer>();

      for (ChangeEvent change : changes) {
         try {
            Set<Integer> affectedResources = change.process(this);
            if (affectedResources != null) {
               resChanged.addAll(affectedResources);
            }
         }
         catch (Exception e) {
            logger.warn("Failed to process change event : " + change.getClass().getSimpleName() + " : " + change, e);
         }
      }

      if (!resChanged.isEmpty()) {
         notifyResources(resChanged);
      }
   }

   /**
    * Additions need no work here. For a deletion, processResourceEvent is dispatched through
    * GemfireFunctionExecutor.onMembers, and the returned id sets are merged.
    */
   Set<Integer> handleResourceEvent(Integer resourceId, boolean add) {
      if (add) {
         return Collections.emptySet();
      }
      // distribute the work to other nodes
      Set<Integer> resChanged = new HashSet<Integer>();
      String funcFullName =
            SymptomAssignmentUpdateInternal.class.getSimpleName() + "." + "processResourceEvent";
      List<Set<Integer>> result =
            GemfireFunctionExecutor.onMembers(funcFullName, "ANALYTICS_GROUP", UserContextHolder.get(),
                  new Object[] { resourceId });
      if (result != null) {
         for (Set<Integer> resIds : result) {
            resChanged.addAll(resIds);
         }
      }
      return resChanged;
   }

   /**
    * Runs on each member. It removes the TSI entries owned by the deleted resource from this
    * member's primary slice, then removes the resource's own symptom and policy entries through
    * the whole region. It returns no ids; other resources that list the deleted resource as a
    * source are handled by the cleanup processor.
    */
   Set<Integer> processResourceEvent(Integer resourceId) {
      // delete TSI records on resource TST test symptom/symptom population test
      Set<TSIIdentifier> tsiToRemove = new HashSet<TSIIdentifier>();
      final Region<TSIIdentifier, Set<AlertSymptomAssignmentUtil.PopulationRuleIndex>> tsiPopulationRuleRegionLocalData =
            PartitionRegionHelper.getLocalPrimaryData(tsiPopulationRuleRegion);
      for (TSIIdentifier tsi : tsiPopulationRuleRegionLocalData.keySet()) {
         if (tsi.getResourceId().equals(resourceId)) {
            tsiToRemove.add(tsi);
         }
      }
      for (TSIIdentifier tsi : tsiToRemove) {
         tsiPopulationRuleRegion.remove(tsi);
      }
      // delete the resource's symptom and policy entries
      resSympRegion.remove(resourceId);
      resPolicyIdRegion.remove(resourceId);
      return Collections.emptySet();
   }

   Set<Integer> handleRelationshipEvent(Integer parentId, Set<Integer> childrenIds, boolean add) {
      return updateSymptomOnRelationChange(parentId, childrenIds, add);
   }

   /**
    * Builds one change map. The parent's alert definitions give each child the CHILD-relation
    * symptoms matching the child's kind, sourced from the parent. Each child's alert definitions
    * give the parent the PARENT-relation symptoms matching the parent's kind, sourced from that
    * child. The whole map is added for a new relationship and removed for a dropped one. An
    * unknown parent changes nothing.
    */
   private Set<Integer> updateSymptomOnRelationChange(Integer parentId, Set<Integer> childrenIds, boolean add) {
      if (logger.isDebugEnabled()) {
         logger.debug("handle relationship change: " + parentId + " : " + childrenIds + " : "
               + (add ? "add" : "remove"));
      }

      Set<Integer> resChanged = new HashSet<Integer>();
      ResourceKey parentResKey = resourceDataCachingService.getResourceKeyByIntegerId(parentId);
      if (parentResKey == null) {
         return resChanged;
      }
      Map<Integer, SymptomAssignmentInfo> change = new HashMap<Integer, SymptomAssignmentInfo>();
      ResolvedProblemSymptomPolicyInfo policyInfo = getResolvedPolicyInfo(parentId);
      if (policyInfo != null) {
         for (String alertDefId : policyInfo.getAlertDefIds()) {
            AlertDefinitionData alertDefData = AlertDefinitionCache.getInstance().getAlertDefinition(alertDefId);
            if (alertDefData == null) {
               logger.warn("Failed to get alert definition data for " + alertDefId);
               continue;
            }
            for (Integer childId : childrenIds) {
               ResourceKey resourceKey = resourceDataCachingService.getResourceKeyByIntegerId(childId);
               if (resourceKey == null) {
                  continue;
               }

               Set<String> symptoms =
                     getSymptomsByRelation(alertDefData, RelationTypeEnum.CHILD, resourceKey.getAdapterKind(),
                           resourceKey.getResourceKind());
               if (symptoms.isEmpty()) {
                  continue;
               }
               SymptomAssignmentInfo sympInfo = change.get(childId);
               if (sympInfo == null) {
                  sympInfo = new SymptomAssignmentInfo();
                  change.put(childId, sympInfo);
               }
               sympInfo.add(symptoms, new SymptomSourceIdentifier(alertDefId, parentId));
            }
         }
      }

      for (Integer childId : childrenIds) {
         policyInfo = getResolvedPolicyInfo(childId);
         if (policyInfo != null) {
            for (String alertDefId : policyInfo.getAlertDefIds()) {
               AlertDefinitionData alertDefData =
                     AlertDefinitionCache.getInstance().getAlertDefinition(alertDefId);
               if (alertDefData == null) {
                  logger.warn("Failed to get alert definition data for " + alertDefId);
                  continue;
               }
               Set<String> symptoms =
                     getSymptomsByRelation(alertDefData, RelationTypeEnum.PARENT, parentResKey.getAdapterKind(),
                           parentResKey.getResourceKind());
               if (symptoms.isEmpty()) {
                  continue;
               }
               SymptomAssignmentInfo sympInfo = change.get(parentId);
               if (sympInfo == null) {
                  sympInfo = new SymptomAssignmentInfo();
                  change.put(parentId, sympInfo);
               }
               sympInfo.add(symptoms, new SymptomSourceIdentifier(alertDefId, childId));
            }
         }
      }

      if (add) {
         resChanged.addAll(updateResSympRegion((Map<Integer, SymptomAssignmentInfo>)null, change));
      }
      else {
         resChanged.addAll(updateResSympRegion(change, (Map<Integer, SymptomAssignmentInfo>)null));
      }
      return resChanged;
   }

   /**
    * Considers only policies already in the policy region; others are built fresh when first
    * needed. A policy that can no longer be built is collected as deleted and passed to the badge
    * and condition caches, but its region entry stays. A policy that changed is stored. Problem
    * changes are broadcast through processPolicyChange, setting changes refresh the condition
    * cache and the badge cache for the affected kinds, and symptom changes refresh the badge
    * cache.
    */
   Set<Integer> handlePolicyChangeEvent(Set<UUID> policyIds) {
      logger.info("handle policy changes: " + policyIds);
      Set<Integer> resChanged = new HashSet<Integer>();
      List<UUID> deletedPolicyIds =new ArrayList<UUID>();
      for(UUID policyId:policyIds){
          ProblemSymptomPolicyInfo policyPrev = policyInfoRegion.get(policyId);
          if (policyPrev == null) {
             continue;
          }
          ProblemSymptomPolicyInfo policyNew = AlertSymptomAssignmentUtil.getProblemSymptomPolicyInfo(policyId);
          if (policyNew == null) {
             deletedPolicyIds.add(policyId);
             continue;
          }
          if (!policyNew.equals(policyPrev)) {
             policyInfoRegion.put(policyId, policyNew);
          }
          if (!policyNew.problemEquals(policyPrev)) {
             String funcFullName =
                   SymptomAssignmentUpdateInternal.class.getSimpleName() + "." + "processPolicyChange";
             List<Set<Integer>> result =
                   GemfireFunctionExecutor.onMembers(funcFullName, "ANALYTICS_GROUP", UserContextHolder.get(),
                         new Object[] { policyId, policyPrev, policyNew });
             if (result != null) {
                for (Set<Integer> resIds : result) {
                   resChanged.addAll(resIds);
                }
             }
          }
          if (!policyNew.settingEquals(policyPrev)) {
             SymptomConditionCache.getInstance().processSymptomSettingChange(policyId);
             Collection<ResourceKindKey> resKindsChanged =
                   AlertSymptomAssignmentUtil.getBadgeSettingChanges(policyPrev.getSympSettings(),policyNew.getSympSettings());
             if (!resKindsChanged.isEmpty()) {
                PolicyBadgeSettingCache.getInstance().processSymptomSettingChange(policyId, resKindsChanged);
             }
          }
          if (!policyNew.symptomEquals(policyPrev)) {
             Collection<ResourceKindKey> resKinds =
                   AlertSymptomAssignmentUtil.getBadgeSymptomsChanged(policyPrev, policyNew);
             if (!resKinds.isEmpty()) {
                PolicyBadgeSettingCache.getInstance().processSymptomSettingChange(policyId, resKinds);
             }
          }
      }
      if(!deletedPolicyIds.isEmpty()){
         PolicyBadgeSettingCache.getInstance().processPolicyDelete(deletedPolicyIds);
         SymptomConditionCache.getInstance().processPolicyDelete(deletedPolicyIds);
      }

      return resChanged;
   }

   /**
    * For each local primary resource on the policy, it resolves both policy versions and applies
    * the alert definition difference only when the resolved infos differ. Resources that fail to
    * resolve are logged and skipped.
    */
   Set<Integer> processPolicyChange(UUID policyId, ProblemSymptomPolicyInfo policyPrev,
         ProblemSymptomPolicyInfo policyNew) {
      if (logger.isDebugEnabled()) {
         logger.debug("process policy change on local slice: " + policyId);
      }
      Set<Integer> resChanged = new HashSet<Integer>();
      Set<Integer> resIds = getLocalResourcesByPolicyId(policyId);
      for (Integer rid : resIds) {
         ResolvedProblemSymptomPolicyInfo infoPrev = getResolvedPolicyInfo(policyPrev, rid);
         ResolvedProblemSymptomPolicyInfo infoNew = getResolvedPolicyInfo(policyNew, rid);
         if (infoPrev == null || infoNew == null) {
            logger.error("Failed to resolve policy for resource " + rid);
            continue;
         }
         if (!infoNew.equals(infoPrev)) {
            resChanged.addAll(updatePolicyInfo(rid, infoPrev, infoNew));
         }
      }
      return resChanged;
   }

   /**
    * Scans the local primary keys of the policy id region, so each member reports only its own
    * resources that hold this policy.
    */
   private Set<Integer> getLocalResourcesByPolicyId(UUID policyId) {
      Set<Integer> resIds = new HashSet<Integer>();
      Region<Integer, PolicyIdInfo> localData = PartitionRegionHelper.getLocalPrimaryData(resPolicyIdRegion);
      for (Integer rid : localData.keySet()) {
         PolicyIdInfo idInfo = resPolicyIdRegion.get(rid);
         if (idInfo != null && policyId.equals(idInfo.getPolicyId())) {
            resIds.add(rid);
         }
      }
      return resIds;
   }

   /**
    * Always reports rid itself. When the alert definitions differ it removes assignments from
    * definitions that were dropped, clearing their TSI rule indexes on this member, and adds
    * assignments from new ones. Example: previous {A,B} and new {B,C} remove A and add C.
    * Differences in other resolved fields report only rid.
    */
   private Set<Integer> updatePolicyInfo(Integer rid, ResolvedProblemSymptomPolicyInfo policyInfoPrev,
         ResolvedProblemSymptomPolicyInfo policyInfoNew) {
      Set<Integer> resChanged = new HashSet<Integer>();
      resChanged.add(rid);
      if (!policyInfoNew.getAlertDefIds().equals(policyInfoPrev.getAlertDefIds())) {
         Set<String> alertDefsToRemove = new HashSet<String>(policyInfoPrev.getAlertDefIds());
         alertDefsToRemove.removeAll(policyInfoNew.getAlertDefIds());
         Set<String> alertDefsToAdd = new HashSet<String>(policyInfoNew.getAlertDefIds());
         alertDefsToAdd.removeAll(policyInfoPrev.getAlertDefIds());
         Map<Integer, SymptomAssignmentInfo> assignmentRemove = null;
         Map<Integer, SymptomAssignmentInfo> assignmentAdd = null;
         if (!alertDefsToRemove.isEmpty()) {
            assignmentRemove = calculateSymptomAssignment(alertDefsToRemove, rid);
            for (String alertDefId : alertDefsToRemove) {
               removeTsiPopulationRuleRegion(alertDefId);
            }
         }
         if (!alertDefsToAdd.isEmpty()) {
            assignmentAdd = calculateSymptomAssignment(alertDefsToAdd, rid);
         }
         if (assignmentRemove != null || assignmentAdd != null) {
            resChanged.addAll(updateResSympRegion(assignmentRemove, assignmentAdd));
         }
      }
      return resChanged;
   }

   /**
    * Routes by key: each resource id becomes a key in the argument map, so the region function
    * runs on the members hosting those keys in the policy id region. The null values only carry
    * the keys.
    */
   Set<Integer> handlePolicyAssignmentChangeEvent(Set<Integer> resIds) {
      if (resIds.isEmpty()) {
         return Collections.emptySet();
      }
      logger.info("handle policy assignment change for resources: " + resIds);
      Set<Integer> resChanged = new HashSet<Integer>();
      String funcFullName =
            SymptomAssignmentUpdateInternal.class.getSimpleName() + "." + "processPolicyAssignmentChange";
      Map<Integer, Object> resources = new HashMap<Integer, Object>(resIds.size());
      for (Integer id : resIds) {
         resources.put(id, null);
      }
      RegionArgumentMap<Integer, Object> regArgument = new RegionArgumentMap<Integer, Object>(resources);
      List<Set<Integer>> result =
            GemfireFunctionExecutor.onRegion(funcFullName, "RC_RESOURCE_POLICY_ID_REGION",
                  UserContextHolder.get(), regArgument, new Object[] {});
      if (result != null) {
         for (Set<Integer> ids : result) {
            resChanged.addAll(ids);
         }
      }
      return resChanged;
   }

   Set<Integer> processPolicyAssignmentChange(Set<Integer> resIds) {
      if (resIds.isEmpty()) {
         return Collections.emptySet();
      }
      if (logger.isDebugEnabled()) {
         logger.debug("process policy assignment change on local slice: " + resIds);
      }
      Set<Integer> resChanged = new HashSet<Integer>();
      for (Integer resId : resIds) {
         resChanged.addAll(updatePolicyAssignment(resId));
      }
      return resChanged;
   }

   /**
    * Handles four cases. With no entry it adds the new policy's assignments. With a different
    * policy it removes the old policy's assignments and adds the new ones. With the same policy
    * but not yet initialized it adds the new ones. With the same policy already initialized it
    * does nothing. In every case it stores the new policy id as initialized. The resource itself
    * is reported unless the policy stayed the same.
    */
   private Set<Integer> updatePolicyAssignment(Integer resId) {
      Set<Integer> resChanged = new HashSet<Integer>();
      UUID policyIdNew = getPolicyId(resId);
      if (policyIdNew == null) {
         logger.error("failed to get policy assignment for " + resId);
         return Collections.emptySet();
      }

      if (logger.isDebugEnabled()) {
         logger.debug("handle policy assignment change for resource: " + resId);
         logger.debug("new policy Id: " + policyIdNew);
      }

      // update symptom assignment
      PolicyIdInfo infoNew = new PolicyIdInfo(policyIdNew, true);
      PolicyIdInfo infoOld = resPolicyIdRegion.get(resId);
      if (infoOld == null) {
         Map<Integer, SymptomAssignmentInfo> assignment = calculateSymptomAssignment(policyIdNew, resId);
         if (assignment != null) {
            resChanged.addAll(updateResSympRegion(null, assignment));
         }
         resChanged.add(resId);
      }
      else {
         UUID policyIdOld = infoOld.getPolicyId();
         if (logger.isDebugEnabled()) {
            logger.debug("old policy id: " + policyIdOld);
         }
         if (!policyIdNew.equals(policyIdOld)) {
            Map<Integer, SymptomAssignmentInfo> toRemove = calculateSymptomAssignment(policyIdOld, resId);
            Map<Integer, SymptomAssignmentInfo> toAdd = calculateSymptomAssignment(policyIdNew, resId);
            if (toRemove != null || toAdd != null) {
               resChanged.addAll(updateResSympRegion(toRemove, toAdd));
            }
            resChanged.add(resId);
         }
         else if (!infoOld.isInitialized()) {
            Map<Integer, SymptomAssignmentInfo> assignment = calculateSymptomAssignment(policyIdNew, resId);
            if (assignment != null) {
               resChanged.addAll(updateResSympRegion(null, assignment));
            }
         }
      }
      resPolicyIdRegion.put(resId, infoNew);
      return resChanged;
   }

   /**
    * Returns null, not an empty map, when the policy cannot be resolved or has no alert
    * definitions, which is why callers check for null.
    */
   private Map<Integer, SymptomAssignmentInfo> calculateSymptomAssignment(UUID policyId, Integer resId) {
      Map<Integer, SymptomAssignmentInfo> assignment = null;
      ProblemSymptomPolicyInfo policyInfo = getPolicyInfo(policyId);
      ResolvedProblemSymptomPolicyInfo resolvedInfo = getResolvedPolicyInfo(policyInfo, resId);
      if (resolvedInfo != null && resolvedInfo.getAlertDefIds() != null && !resolvedInfo.getAlertDefIds().isEmpty()) {
         assignment = calculateSymptomAssignment(resolvedInfo.getAlertDefIds(), resId);
      }
      return assignment;
   }

   /**
    * Scans the entries of the policy info region, so only policies already loaded there are found.
    * A null symptom set returns empty. resourceKindKeys narrows the containsSymptom match.
    */
   public Set<UUID> getPolicyIdsHavingSymptoms(Set<String> symptomIds,HashSet<ResourceKindKey> resourceKindKeys) {
      if (symptomIds == null) {
         return Collections.emptySet();
      }
      Set<UUID> resultPolicyIds = new HashSet<UUID>();
      for (Entry<UUID, ProblemSymptomPolicyInfo> entry : policyInfoRegion.entrySet()) {
         ProblemSymptomPolicyInfo policy = entry.getValue();
         if (policy.containsSymptom(symptomIds,resourceKindKeys)) {
            resultPolicyIds.add(entry.getKey());
         }
      }
      return resultPolicyIds;
   }

}
