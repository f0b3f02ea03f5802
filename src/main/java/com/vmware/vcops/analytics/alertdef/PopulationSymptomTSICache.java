/*
 * Caches, in a Geode region keyed by a root resource id, the set of resource ids that each
 * traversal spec instance (TSI) matches from that root. getResources reads the region, and on a
 * miss it computes the match through the authorization server and stores it with an optimistic
 * compare-and-replace loop. A refresher thread periodically recomputes every entry this member
 * holds as primary, writes back the sets that changed, and passes the added and removed ids to
 * notifyTsiChange. init must run before any lookup, because it wires the caching service, the
 * authorization server and the region, and starts the refresher. Traversal specs built from a
 * relation and resource kinds are memoized in tstMap.
 */
package com.vmware.vcops.analytics.alertdef;

import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.alive.common.util.TraversalFilterType;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.auth.bean.NodeAttribute;
import com.vmware.vcops.auth.bean.ResourcePath;
import com.vmware.vcops.auth.bean.TraversalSpecType;
import com.vmware.vcops.auth.core.ObjectAuthorization;
import com.vmware.vcops.auth.exception.AuthException;
import com.vmware.vcops.auth.server.AuthorizationServer;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.partition.PartitionRegionHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is cache of tsi -&gt; resource ids, keyed by the TSI root resource id.
 * The results are reported to
 * {@link com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache}
 * when they change.
 */
public class PopulationSymptomTSICache {

   static Logger logger = LoggerFactory.getLogger(PopulationSymptomTSICache.class);

   /**
    * Eager singleton; every service and region field stays null until init runs.
    */
   private static PopulationSymptomTSICache instance = new PopulationSymptomTSICache();
   private IResourceDataCachingService resourceDataCachingService = null;
   private ObjectAuthorization objAuthServer = null;
   /**
    * Memoizes generated specs per TSTInternalIdentifier. It is a concurrent map because both
    * callers of getResources and the refresher thread read and fill it.
    */
   private Map<TSTInternalIdentifier /* tsiId */, TraversalSpecType> tstMap = new ConcurrentHashMap<TSTInternalIdentifier, TraversalSpecType>();
   /**
    * Each key is a root resource id. Each value holds one TsiResourceInfo per TSI rooted there,
    * pairing the TSI id with its matched resource ids. updateTsiResourceRegion replaces these sets
    * whole rather than editing them.
    */
   private Region<Integer /* resId */, Set<TsiResourceInfo> /* resourIds */> tsiResourceRegion;
   private PopulationSymptomTSICacheRefresher refresher;
   private Integer refreshInterval;
   /**
    * Milliseconds to sleep after a failed compare-and-replace. With TRIALS at 5, a contended key
    * is given up after five failed attempts and about five seconds of sleep.
    */
   private static int BACKOFF_TIME = 1000;
   private static int TRIALS = 5;

   private PopulationSymptomTSICache() {
   }

   public static PopulationSymptomTSICache getInstance() {
      return instance;
   }

   /**
    * The interval is in minutes, because the refresher converts it with TimeUnit.MINUTES.
    */
   public void init(Integer interval) {

      logger.info("initialize population symptom cache");
      // setup resource service
      SpringService.getInstance();
      resourceDataCachingService = (IResourceDataCachingService) SpringService
            .getBean(SpringService.Beans.DataService.LOCAL_CACHING,
                  ResourceDataCachingService.class);
      objAuthServer = AuthorizationServer.getObjectAuthorizationServer();

      refreshInterval = interval;

      Cache instanceCache = CacheFactory.getAnyInstance();
      // Rejects a missing or closed Geode cache before the region lookup.
      if (instanceCache == null || instanceCache.isClosed()) {
         throw new RuntimeException("cache can't be null");
      }
      tsiResourceRegion = instanceCache.getRegion("RC_TSI_RESOURCE_REGION");
      refresher = new PopulationSymptomTSICacheRefresher(
            "PopulationSymptomTSICacheRefresher", refreshInterval);
      // The refresher's loop sleeps before its first pass, so the first refresh happens one full
      // interval after init.
      refresher.start();
   }

   public void stop() {
      // Does nothing if init never ran.
      if (refresher != null) {
         refresher.signalStopAndWait();
      }
   }

   /**
    * Only need to figure out the data members captured in
    * "TSTInternalIdentifier"
    * 
    */
   private TraversalSpecType createTraversalSpecType(TSTInternalIdentifier tstId) {

      Constants.RelationTypeEnum relation = tstId.getRelation();
      String rootAK = tstId.getRootAK();
      String rootRK = tstId.getRootRK();
      String targetAK = tstId.getTargetAK();
      String targetRK = tstId.getTargetRK();

      // fill in name
      TraversalSpecType travSpecType = new TraversalSpecType();
      // The spec name joins the relation and the four kinds with dashes. For example, DESCENDENT
      // with root A1/R1 and target A2/R2 gives "Population-DESCENDENT-A1-R1-A2-R2", if the enum
      // prints its name.
      String name = "Population-" + relation + "-" + rootAK + "-" + rootRK
            + "-" + targetAK + "-" + targetRK;
      travSpecType.setName(name);
      travSpecType.setRootAdapterKind(rootAK);
      travSpecType.setRootResourceKind(rootRK);
      travSpecType.setFilterType(TraversalFilterType.GENERIC_RELATION);

      // fill in RelationPathType
      List<ResourcePath> resKindPaths = new ArrayList<ResourcePath>();
      List<NodeAttribute> resAttrList = new ArrayList<NodeAttribute>();

      NodeAttribute resAttr1 = new NodeAttribute(rootAK, rootRK, null, false,
            false, false);
      NodeAttribute resAttr2 = null;
      // The path has two nodes: the root kinds, then a wildcard node that follows "child" edges
      // for DESCENDENT. Every other relation gets the "~child" form, so only the DESCENDENT case
      // is told apart here.
      if (relation == Constants.RelationTypeEnum.DESCENDENT) {
         resAttr2 = new NodeAttribute("*", "*", "child", false, false, false);
      } else {// corresponding to relation == RelationTypeEnum.ANCESTOR
         resAttr2 = new NodeAttribute("*", "*", "~child", false, false, false);
      }
      resAttrList.add(resAttr1);
      resAttrList.add(resAttr2);

      Set<NodeAttribute> targetResAttrSet = new HashSet<NodeAttribute>();
      // The path ends at the target adapter kind and resource kind.
      NodeAttribute targetResAttr1 = new NodeAttribute(targetAK, targetRK,
            null, false, false, false);
      targetResAttrSet.add(targetResAttr1);

      ResourcePath resPath = new ResourcePath();
      resPath.setResourcePathAttributeList(resAttrList);
      resPath.setTargetResourceAttributeSet(targetResAttrSet);
      resKindPaths.add(resPath);

      travSpecType.setResourcePaths(resKindPaths);

      return travSpecType;
   }

   /**
    * For each TST, we use {@link TSTInternalIdentifier} as the key and
    * build a TraversalSpecType 1 time and cache it
    * 
    */
   private TraversalSpecType getTraversalSpecTypeInternal(TSTInternalIdentifier tstId) {

      // If two threads miss at the same time, both build a spec and the later put wins; both specs
      // come from the same identifier.
      TraversalSpecType travSpecType = tstMap.get(tstId);
      if (travSpecType != null) { return travSpecType; }

      travSpecType = createTraversalSpecType(tstId);
      tstMap.put(tstId, travSpecType);
      return travSpecType;
   }

   /**
    * @param tsiId
    * @return ids of the resources matching the TSI
    */
   public Set<Integer> getResources(TSIIdentifier tsiId) {
      // On a hit, the cached matched-id set itself is returned. On a miss, the set is computed and
      // stored, and a null computation is stored as an empty set, so later calls hit the cache.
      // When the resource is unavailable, nothing is stored and an empty set is returned, so the
      // next call tries again.
      Set<TsiResourceInfo> tsiInfos;
      if (tsiId == null) {
         throw new RuntimeException("TSI id cannot be null");
      }
      tsiInfos = tsiResourceRegion.get(tsiId.getResourceId());
      boolean isPresent = false;
      Set<Integer> result = new HashSet<Integer>();
      if (tsiInfos != null) {
         for (TsiResourceInfo info : tsiInfos) {
            // Several TSIs can share one root id key, so the whole TSI id must match, not just its
            // root.
            if (tsiId.equals(info.getTsiIdentifier())) {
               isPresent = true;
               result = info.getResourceIds();
               break;
            }
         }
      }
      if (!isPresent) {
         try {
            result = calculateTSI(tsiId);
            if (result == null) {
               result = new HashSet<Integer>();
            }
            TsiResourceInfo tsiInfo = new TsiResourceInfo(result, tsiId);
            // The remove argument is null, so this merges with entries that other threads have
            // written for the same root instead of overwriting them.
            updateTsiResourceRegion(tsiId.getResourceId(), null,
                  Collections.singleton(tsiInfo));
         } catch (ResourceUnavailableException e) {
            if (logger.isInfoEnabled()) {
               logger.info("Cannot get resources matching the TSI "
                     + tsiId
                     + " since the resource is not available");
            }
         }
      }
      return result;
   }

   public Set<TSIIdentifier> getTsiForResource(Integer resId) {
      Set<TSIIdentifier> tsiIdsResult = new HashSet<TSIIdentifier>();
      // Runs the function named after SymptomAssignmentUpdateInternal's getTsiForResourceInternal
      // on the ANALYTICS_GROUP members, passing the caller's user context. It then unions the
      // non-empty sets they return. A null overall result yields an empty set.
      String funcFullName = SymptomAssignmentUpdateInternal.class
            .getSimpleName() + ".getTsiForResourceInternal";
      List<Set<TSIIdentifier>> result = GemfireFunctionExecutor
            .onMembers(funcFullName, "ANALYTICS_GROUP",
                  UserContextHolder.get(), new Object[] { resId });
      if (result != null) {
         for (Set<TSIIdentifier> tsiIds : result) {
            if (tsiIds != null && !tsiIds.isEmpty()) {
               tsiIdsResult.addAll(tsiIds);
            }
         }
      }
      return tsiIdsResult;
   }

   /**
    * @param resId
    * @return tsi
    */
   Set<TSIIdentifier> getTsiForResourceInternal(Integer resId) {
      // Reverse lookup over this member's primary data only. It scans every cached TSI and keeps
      // those whose matched ids contain resId, so its cost grows with the number of cached
      // entries.
      Set<TSIIdentifier> result = new HashSet<TSIIdentifier>();
      Region<Integer, Set<TsiResourceInfo>> tsiResourceRegionLocalData = PartitionRegionHelper
            .getLocalPrimaryData(tsiResourceRegion);
      for (Map.Entry<Integer, Set<TsiResourceInfo>> entry : tsiResourceRegionLocalData
            .entrySet()) {
         Set<TsiResourceInfo> infos = entry.getValue();
         for (TsiResourceInfo info : infos) {
            Set<Integer> resIds = info.getResourceIds();
            if (resIds != null && resIds.contains(resId)) {
               result.add(info.getTsiIdentifier());
            }
         }
      }
      return result;
   }

   /**
    * Returns the matching ids, or null when no spec is found. Throws ResourceUnavailableException
    * when the root id cannot be resolved to a key or document id, or when the TST list or matching
    * fails. DESCENDENT and ANCESTOR derive the spec from the root's kinds. TST looks up a
    * stored spec by id.
    */
   private Set<Integer> calculateTSI(TSIIdentifier tsiId)
         throws ResourceUnavailableException {
      Set<Integer> result = null;
      TraversalSpecType travSpecType = null;
      Constants.RelationTypeEnum relation = tsiId.getRelation();

      Integer resourceId = tsiId.getResourceId();
      // Any relation other than DESCENDENT, ANCESTOR or TST leaves the spec null, and the method
      // then returns null.
      if (relation == Constants.RelationTypeEnum.DESCENDENT
            || relation == Constants.RelationTypeEnum.ANCESTOR) {
         ResourceKey resKey = resourceDataCachingService
               .getResourceKeyByIntegerId(resourceId);
         
         if (resKey == null) {
            final String msg =
                  "Failed to find resource key for resource " + resourceId
                        + ". Either the resource has been deleted, not loaded or you don't have permissions";
            logger.info(msg);
            // No resource key means it is deleted. However, this can happen if
            // the data is not loaded. Or you don't have permissions
            throw new ResourceUnavailableException(msg);
         }
         // The key combines the root's own kinds, read from the caching service, with the target
         // kinds taken from the TSI. All roots of the same kinds therefore share one memoized
         // spec.
         TSTInternalIdentifier tstId = new TSTInternalIdentifier(relation,
               resKey.getAdapterKind(), resKey.getResourceKind(),
               tsiId.getAdapterKind(), tsiId.getResourceKind());
         travSpecType = getTraversalSpecTypeInternal(tstId);
      } else if (relation == Constants.RelationTypeEnum.TST) {
         Map<String, TraversalSpecType> travSpecTypeMap = null;
         try {
            travSpecTypeMap = objAuthServer.getAllTraversalSpecTypes();
         } catch (AuthException e) {
            logger.error("Failed to get traversal spec types", e);
            throw new ResourceUnavailableException("Failed to get traversal spec types");
         }
         if (travSpecTypeMap != null) {
            travSpecType = travSpecTypeMap.get(tsiId.getTravSpecTypeId());
         }
      }
      if (travSpecType != null) {
         // Capacity 1 because exactly one root, given by its document UUID, is matched.
         Set<String> resIdSet = new HashSet<String>(1);
         XDBDocumentID resXdbId = resourceDataCachingService
               .getIdByIntegerId(resourceId);
         if (resXdbId == null) {
            String msg = "Failed to find XDBDocumentID for resource " + resourceId;
            logger.info(msg);
            // No document id means it is deleted. However, this can happen if
            // the data is not loaded.
            throw new ResourceUnavailableException(msg);
         }
         final String resUUID = resXdbId.getUUID();
         resIdSet.add(resUUID);

         try {
            result = objAuthServer.getMatchingResources(travSpecType, resIdSet,
                  false);

         } catch (AuthException e) {
            String msg = "Failed to compute traversal spec "
                  + travSpecType.getName() + " on resources " + resIdSet;
            logger.error(msg, e);
            throw new ResourceUnavailableException(msg);
         }
      }
      return result;
   }

   /**
    * Update cache while maintaining consistency. Retries up to TRIALS times
    * if some other thread modifies the cache on the same key
    * simultaneously.
    * 
    * @param resId Key of the cache
    * @param remove Elements to be removed, may be null
    * @param add Elements to be added, may be null
    */
   private void updateTsiResourceRegion(Integer resId,
         Set<TsiResourceInfo> remove, Set<TsiResourceInfo> add) {
      // Optimistic loop: read the stored set, build a fresh copy, apply removals before additions,
      // then write it. If the key was absent it uses putIfAbsent; otherwise it replaces only if
      // the region still holds the set that was read. The ternary binds as cond ? putIfAbsent :
      // (unchanged || replace), so a copy equal to the stored set counts as success without a
      // write. Example: stored {a,b}, remove {a}, add {c} writes {b,c} only if {a,b} is still
      // there. An element present in both remove and add ends up present.
      int retry = 0;
      try {
         for (; retry < TRIALS; retry++) {
            Set<TsiResourceInfo> infoOrig = tsiResourceRegion.get(resId);
            Set<TsiResourceInfo> infoNew = new HashSet<TsiResourceInfo>();
            if (infoOrig != null) {
               infoNew.addAll(infoOrig);
            }

            if (remove != null) {
               infoNew.removeAll(remove);
            }
            if (add != null) {
               infoNew.addAll(add);
            }

            if (infoOrig == null ? tsiResourceRegion.putIfAbsent(resId,
                  infoNew) == null : infoNew.equals(infoOrig)
                  || tsiResourceRegion.replace(resId, infoOrig, infoNew)) {
               break;
            }
            if (logger.isDebugEnabled()) {
               logger.debug("putIfAbsent/replace in tsi population rule cache failed, retry after "
                     + BACKOFF_TIME + "ms. ");
            }
            Thread.sleep(BACKOFF_TIME);
         }
      } catch (Exception e) {
         logger.error("Unable to update tsi resource cache for resId " + resId,
               e);
         return;
      }
      // retry reaches TRIALS only when every attempt failed, because success breaks out early.
      if (retry >= TRIALS) {
         logger.error("After " + TRIALS + " trials had to give up updating tsi resource cache for resId "
               + resId);
      }

   }

   /**
    * Removes the cached entries of the given resources
    * 
    * @param resourceIds
    */
   public void clearCacheForResources(Collection<Integer> resourceIds) {
      // Drops the whole entry of each given root id, which means every TSI rooted there. Resources
      // that merely appear inside matched sets are left alone. Does nothing before init.
      if (tsiResourceRegion != null) {
         tsiResourceRegion.removeAll(resourceIds);
      }
   }

   /**
    * Background thread that alternates a sleep of refreshInterval minutes with one doRun pass.
    */
   public class PopulationSymptomTSICacheRefresher extends BaseThread {

      private Integer refreshInterval;

      public PopulationSymptomTSICacheRefresher(String name,
            Integer refreshInterval) {
         super(name);
         this.refreshInterval = refreshInterval;
      }

      @Override
      public void run() {
         // An interrupt during the sleep ends the thread. An exception from a pass is logged, and
         // the next pass still runs.
         while (!checkStopEvent()) {
            try {
               Thread.sleep(TimeUnit.MINUTES.toMillis(refreshInterval));
            } catch (InterruptedException e) {
               logger.error("Interrupted while trying to sleep", e);
               return;
            }
            try {
               doRun();
            } catch (Exception e) {
               logger.error("Error in updating cache: ", e);
            }
         }
      }

      private void doRun() {

         // The emptiness check covers the whole region, not only this member's data.
         if (tsiResourceRegion.isEmpty()) { return; }

         // only care about primary local data
         Map<TSIIdentifier, PopulationChange> tsiChanges = new HashMap<TSIIdentifier, PopulationChange>();

         Region<Integer, Set<TsiResourceInfo>> tsiResourceRegionLocalData = PartitionRegionHelper
               .getLocalPrimaryData(tsiResourceRegion);
         // Only primary buckets on this member are recomputed, so each root is refreshed by one
         // member.
         for (Integer resId : tsiResourceRegionLocalData.keySet()) {
            Set<TsiResourceInfo> tsiInfosOld = new HashSet<TsiResourceInfo>();
            Set<TsiResourceInfo> tsiInfosNew = new HashSet<TsiResourceInfo>();
            boolean update = false;
            for (TsiResourceInfo tsiInfo : tsiResourceRegionLocalData
                  .get(resId)) {
               TSIIdentifier tsiId = tsiInfo.getTsiIdentifier();
               Set<Integer> resultOld = tsiInfo.getResourceIds();
               Set<Integer> resultNew;
               try {
                  // Each TSI in the region is recomputed from scratch, rather than updated from
                  // the cached set.
                  resultNew = calculateTSI(tsiId);
               } catch (ResourceUnavailableException e) {
                  // The resource has been deleted or is not loaded! There is
                  // no need to do anything
                  if (logger.isInfoEnabled()) {
                     logger.info("TSI cache not updated for "
                           + resId
                           + " because it is deleted, not loaded or you don't have permissions");
                  }
                  // Resetting update and breaking leaves this root's region entry untouched for
                  // this pass. PopulationChange entries already recorded for its earlier TSIs stay
                  // in tsiChanges.
                  update = false;
                  break;
               }
               // Null is treated as empty, the same as in getResources, so a missing spec stored
               // earlier does not show up as a change.
               if (resultNew == null) {
                  resultNew = new HashSet<Integer>();
               }
               // Example: old {1,2,3} and new {2,3,4} queue the old info for removal and the new
               // info for addition, and record a change with add {4} and delete {1}.
               if (!resultNew.equals(resultOld)) {// modify
                  tsiInfosOld.add(tsiInfo);
                  TsiResourceInfo tsiInfoNew = new TsiResourceInfo(resultNew,
                        tsiId);
                  tsiInfosNew.add(tsiInfoNew);
                  update = true;
                  tsiChanges.put(tsiId,
                        calculatePopulationChange(resultOld, resultNew));
               }
            } // end of for loop for TsiResourceInfo set

            if (update) {
               // Old and new infos go in as remove and add, so concurrent writes to the same root
               // are merged rather than lost.
               updateTsiResourceRegion(resId, tsiInfosOld, tsiInfosNew);
            }
         }// end for loop for resId

         if (!tsiChanges.isEmpty()) {
            // TSIs reported back as not used lose their root's entry. This removal is keyed by
            // root id, so it also drops any other TSIs cached under that root.
            Set<TSIIdentifier> notUsed = AlertSymptomAssignmentPartitionedCache
                  .getInstance().notifyTsiChange(tsiChanges);
            for (TSIIdentifier tsiId : notUsed) {
               tsiResourceRegion.remove(tsiId.getResourceId());
            }
         }
         if (logger.isDebugEnabled()) {
            // printCache walks the whole region, not only local data.
            printCache();
         }
      }

      private PopulationChange calculatePopulationChange(Set<Integer> resultOld,
            Set<Integer> resultNew) {
         // Set differences both ways: new minus old gives ids to add, and old minus new gives ids
         // to delete. For example, old {1,2} and new {2,3} give add {3} and delete {1}.
         Set<Integer> resToAdd = new HashSet<Integer>(resultNew);
         resToAdd.removeAll(resultOld);
         Set<Integer> resToDel = new HashSet<Integer>(resultOld);
         resToDel.removeAll(resultNew);
         return new PopulationChange(resToAdd, resToDel);
      }
   }// end of refresh class

   /**
    * Pairs the ids that joined a TSI's matched set with those that left it. It keeps the sets it
    * is given, not copies.
    */
   public class PopulationChange {
      private final Set<Integer> resToAdd;
      private final Set<Integer> resToDel;

      public PopulationChange(Set<Integer> resToAdd, Set<Integer> resToDel) {
         this.resToAdd = resToAdd;
         this.resToDel = resToDel;
      }

      public Set<Integer> getResToAdd() {
         return resToAdd;
      }

      public Set<Integer> getResToDel() {
         return resToDel;
      }
   }

   /**
    * Logs every key and value; it is only called when debug logging is on.
    */
   private void printCache() {
      for (Map.Entry<Integer, Set<TsiResourceInfo>> entry : tsiResourceRegion
            .entrySet()) {
         logger.debug(entry.getKey().toString());
         logger.debug(entry.getValue().toString());
      }
   }
}
