/*
 * Holds the process-wide static state of the analytics slice and the operations that read and
 * change it. Resource caches live in a Geode region and are read through the Gemfire
 * communicator's local primary view. Most mutating methods follow one sequence: take the
 * per-resource lock from LockManager, fetch the local cache, change it, write it back with
 * updateExistingResourceCache, and unlock in a finally block. Around that sit limit counters,
 * last-value buffers filled before a cache exists, DT-object preloading, system attribute key ids,
 * alarm and alert cancellation, and policy lookups that fall back to hard-coded defaults.
 * initialize must run before the region-backed members are used, and createPolicyCache and
 * createEffecitvePolicyManger must run before the policy accessors.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.availability.NoDataReceivingEventsHandler;
import com.galvarex.alive.common.Lock;
import com.galvarex.alive.common.LockManager;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.FaultEvent;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.dt.DTObjectList;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.alive.common.util.ThreadPool;
import com.galvarex.alive.common.util.WorkItem;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.alive.dbaccess.AlarmDistributorServer;
import com.galvarex.alive.dbaccess.AlertDistributorServer;
import com.galvarex.alive.dbaccess.AnalyticsDBUtil;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.galvarex.alive.dbaccess.loaderdata.LoaderPropertyData;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.capacity.CapacityMetricCacheClearUtil;
import com.galvarex.analytics.datareceiver.MetricDataRetriever;
import com.galvarex.analytics.plugins.alertplugins.AlertTransmissionWrapper;
import com.galvarex.analytics.vm.BadgeAttributeCache;
import com.galvarex.analytics.vm.WeatherMapCache;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.alert.AlertActionResult;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.metadata.describe.ComputedMetricExpressions;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.vcops.analytics.alertdef.PopulationSymptomTSICache;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.analytics.policy.EffectivePolicyManager;
import com.vmware.vcops.analytics.policy.IPolicyCacheUpdateNotifier;
import com.vmware.vcops.analytics.policy.IPolicyService;
import com.vmware.vcops.analytics.policy.PolicyAttributePackageService;
import com.vmware.vcops.analytics.policy.PolicyCache;
import com.vmware.vcops.analytics.policy.PolicyUtils;
import com.vmware.vcops.common.violation.ComparisonSymptomViolation;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.info.StartupState;
import com.vmware.vcops.platform.api.model.common.result.ResourceAttributeLastValueResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.SetResult;
import com.vmware.vcops.platform.api.model.common.result.SliceResourceCacheResult;
import com.vmware.vcops.platform.api.model.common.result.SparkLineResult;
import com.vmware.vcops.platform.api.model.management.result.PlatformStateResult;
import com.vmware.vcops.platform.api.model.policy.GroupPolicyInfo;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.statistics.analytics.LoadCacheStatistics;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.analytics.AnalyticsInterface;
import com.vmware.vcops.platform.common.dt.DTClient;
import com.vmware.vcops.platform.common.fsdb.FsdbClient;
import com.vmware.vcops.platform.common.fsdb.model.result.DTObjectsResult;
import com.vmware.vcops.platform.gemfire.GemFireSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.geode.SerializationException;
import org.apache.geode.cache.Cache;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.partition.PartitionRegionHelper;
import org.apache.log4j.Logger;

/**
 * Manages caches, emitted values/events and everything else which generally
 * represents some type of data (result) of the Analytics (as configuration
 * is also some kind of data emitted quite specifically from the Controller).
 */
public class AnalyticsEngine {
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(AnalyticsEngine.class);

    // The main cache of resources and their relationships
    private static RelationshipCache relationshipCache = null;

    // Resource cache region
    private static Region<Integer, ResourceCache> resources;

    // String to double and vice versa converter
    private static StringValues stringValues = new StringValues();

    // Attribute key cache for system attributes, such as anomaly count, health, risk, etc.
    private static Region<String, Integer> sysAttributesKeyIdCache = null;

    /**
     * Ids of system attributes. updateSystemAttributeKeyCache fills this together with
     * sysAttributesKeyIdCache, so an id found through one lookup is also in the other. It stays
     * null until setupSystemAttributeIdsRegion runs.
     */
    private static GemFireSet<Integer> sysAttributesIds = null;

    // Total Alarm attr key id
    private static Integer totalAlarmMetricId = null;

    /**
     * Running total of attribute caches held by the resource caches of this slice.
     * addResourceCache and removeResourceCache adjust it by each cache's attribute count.
     * isResourceLimitReached compares it against the configured attribute limit.
     */
    private static AtomicInteger numberOfAttributes = new AtomicInteger(0);

    /**
     * Local record of resources refused because of limits. Every change is made while holding this
     * set's own monitor, and the same change is mirrored to the Gemfire communicator inside that
     * block so the two records move together.
     */
    private final static Set<Integer> notLoadedResourceIds = new HashSet<Integer>();

    private static final WeatherMapCache weatherMapCache = new WeatherMapCache();

    /**
     * Volatile, so a value written through setCapWorkEffectHealth is seen by other threads without
     * any further locking.
     */
    private volatile static boolean capWorkEffectHealth = true;

    /**
     * Interns ResourceKindKey instances so that equal keys share one object; see
     * getResourceKindKeyReference.
     */
    private static final ResourceKindKeyCache resourceKindKeyCache = new ResourceKindKeyCache();

    /**
     * Counts calls that find both the local and the global resource limit reached. It is used only
     * to throttle the limit log message in isResourceLimitReached.
     */
    private static AtomicInteger limitReachedCallCount = new AtomicInteger(0);

   /**
    * Runs the LoadLastValues work items queued by preloadLastValuesFromFSDB. Those items run
    * asynchronously, off the caller's thread. initialize calls allowCoreThreadTimeOut(true) on it.
    */
   private static final ThreadPool loadLastValuesThreadPool = new ThreadPool(
            1,
            "Load Last Values",
            new LinkedBlockingDeque<Runnable>(),
            5,
            2 * 60 * 1000
        );

   /**
    * Pending last values, keyed by the combined metric id from CommonUtils.convertToMetricId. They
    * are stored before the attribute cache is updated and taken out when it is. Access is guarded
    * by this map's monitor.
    */
   private static final Map<Long, MetricDataCache> cachedMetricData = new HashMap<Long, MetricDataCache>();
   /**
    * Pending property values, per resource id and then per metric key. Access is guarded by this
    * map's monitor. An inner map is dropped once it becomes empty.
    */
   private static final Map<Integer, Map<MetricKey, MetricData>> cachedPropertyData = new HashMap<Integer, Map<MetricKey, MetricData>>();


   /**
    * Loader of resources, dispatcher of loading threads...
    */
   private static final ResourceLoader resourceLoader = new ResourceLoader();

   // The base cache for DTObjects
   private static Region<Integer, Collection<DTObject>> dtObjectsCache;

   /**
    * Target of bindMetricsToResources, which hands its request straight to this binder.
    */
   private static MetricToResourceBinder metricToResourceBinder = new MetricToResourceBinder();

   /**
    * Created by createPolicyCache. It stays null until then, which is why stop checks it before
    * calling stop on it.
    */
   private static PolicyCache policyCache;
   /**
    * Service taken from policyCache in createPolicyCache. The getPolicyElements methods and
    * getDefaultPolicyId depend on it.
    */
   private static IPolicyService policyService;
   private static PolicyAttributePackageService policyAttributePackageService = new PolicyAttributePackageService();

   /**
    * Created once by createEffecitvePolicyManger. It stays null until then, and several
    * effective-policy lookups check for that.
    */
   private static EffectivePolicyManager policyManager;

   // Cached id of the default policy
   private static UUID defaultPolicyId;

   /**
    * Single shared handler. removeResourceCache uses it to clear no-data-receiving state for a
    * resource that is being removed.
    */
   private static NoDataReceivingEventsHandler noDataReceivingEventsHandler = new NoDataReceivingEventsHandler();

   /**
    * Access to the singleton {@link NoDataReceivingEventsHandler} object
    * @return The singleton {@link NoDataReceivingEventsHandler} object
    */
   public static NoDataReceivingEventsHandler getNoDataReceivingEventsHandler() {
       return noDataReceivingEventsHandler;
   }

   public static boolean isCapWorkEffectHealth() {
       return capWorkEffectHealth;
   }

   public static void setCapWorkEffectHealth(boolean enabled) {
       capWorkEffectHealth = enabled;
   }

   /**
    * return number of resourcecaches in this slice
    * @return int
    */
   public static int getNumberOfLocalPrimaryResources() {
       // Counts only the resource caches in the communicator's local primary view, not every key
       // of the distributed resources region.
       GemfireCommunicator communicator = AnalyticsMain.analytics.getGemfireCommunicator();
       Region<Integer, ResourceCache> resourceCaches = communicator.getLocalPrimaryResourceCaches();
       return resourceCaches.size();
   }

   /**
    * get number of attributes in this slice
    * @return int
    */
   public static int getNumberOfAttributes() {
	   return numberOfAttributes.get();
   }

   /**
    * increment number of attributes in this slice
    * @return int
    */
   public static int incrementNumberOfAttributes(int i) {
	   return numberOfAttributes.addAndGet(i);
   }

   /**
    * decrement number of attributes in this slice
    * @return int
    */
   public static int decrementNumberOfAttributes(int i) {
	   return numberOfAttributes.addAndGet(-i);
   }

   /**
    * get the weathermap cache
    * @return
    */
   public static WeatherMapCache getWeatherMapCache() {
       return weatherMapCache;
   }

   /**
    * Check if we have reached the resource limit
    *
    * @return
    */
   public static boolean isResourceLimitReached() {
       // The resource limit and the attribute limit are read from configuration on every call, so
       // a configuration change takes effect on the next check.
       AnalyticsConfiguration config= AnalyticsMain.analytics.getAnalyticsConfiguration();
       int maxResLimit = config.getMaxNumberOfResources();
       int maxAttrLimit = config.getMaxNumberOfAttributes();
       int localPrimaryResourceCount = getNumberOfLocalPrimaryResources();
       // A limit of zero means no limit. For example, maxResLimit 500 with 500 local primaries
       // counts as reached, because the comparison is <=; 499 local primaries does not.
       boolean isLocalResourceLimitReached = maxResLimit == 0 ? false : maxResLimit <= localPrimaryResourceCount;
       boolean metricLimitReached = maxAttrLimit == 0 ? false : maxAttrLimit <= getNumberOfAttributes();
       boolean isGlobalResourceLimitReached = false;
       // The more expensive cross-slice check runs only after the local limit is hit. maxResLimit
       // cannot be zero inside this branch, so the modulo below never divides by zero.
       if (isLocalResourceLimitReached) {
           isGlobalResourceLimitReached = AllSlicesResourceCounter.isResourceLimitExceededAcrossAllSlices(maxResLimit);
           if (isGlobalResourceLimitReached) {
      	   // Throttles the log message. With maxResLimit 100, the first qualifying call sees 0 and
      	   // logs, the count is reset and then incremented to 1, and the next log comes only when
      	   // the count is back at 100, that is once every 100 qualifying calls.
      	   if (limitReachedCallCount.get() % maxResLimit == 0) {
      		   String limitMsg = "Analytics has reached the limit of " + maxResLimit + " local primary resources and also the global resource limit across slices. Current number of primary resources is " + localPrimaryResourceCount;
      		   logger.log(CustomLogLevel.information, limitMsg);
                	   limitReachedCallCount.set(0);
      	   }
      	   limitReachedCallCount.incrementAndGet();
           }
       }

       /** Print metric limit message if reached max metric limit.*/
       if (metricLimitReached) {
    	   // Unlike the resource message, this one is logged on every call while the attribute
    	   // limit is reached.
    	   String limitMsg = "Analytics has reached the limit of " + maxAttrLimit + " active metrics. Current number of metrics is " + getNumberOfAttributes();
    	   logger.log(CustomLogLevel.information, limitMsg);
       }
       // Reaching the resource limit refuses new resources only if the slice is full locally and
       // the whole home LDU is over its share. The attribute limit alone is enough to refuse.
       return (isLocalResourceLimitReached && isGlobalResourceLimitReached) || metricLimitReached;
   }

   /**
    * Caches the total resource count across slices and the number of running slices. Both are
    * refreshed at most once every EXPIRY_TIME milliseconds (20 s), so frequent limit checks do not
    * query every slice each time.
    */
   private static class AllSlicesResourceCounter {
      private static Integer totalNumResources = 0;
      private static long lastUpdateTimestamp = 0;
      private static int totalRunningSlices = 0;
      private static final int EXPIRY_TIME=20000;
      private static final Object lock = new Object();
      public static boolean isResourceLimitExceededAcrossAllSlices(int perSliceResourceLimit) {
          // Double-checked refresh. The unsynchronized test skips the lock while the values are
          // fresh; the test is repeated under the lock so that only one of several racing threads
          // reloads them.
          if (lastUpdateTimestamp == 0 || System.currentTimeMillis() - lastUpdateTimestamp > EXPIRY_TIME) {
              synchronized (lock) {
                  if (lastUpdateTimestamp == 0 || System.currentTimeMillis() - lastUpdateTimestamp > EXPIRY_TIME) {
                      totalNumResources = getExistingResourceIds().size();
                      totalRunningSlices = getNumberOfRunningSlicesinHomeLDU();
                      lastUpdateTimestamp = System.currentTimeMillis();
                  }
              }
          }
          // The global limit is the per-slice limit times the running slices. For example, 3
          // slices with limit 1000 give 3000: a total of 3001 exceeds it, 3000 does not. With no
          // running slices counted, any positive total exceeds it.
          return (totalNumResources > (totalRunningSlices * perSliceResourceLimit));
      }
   }

   /**
    * return number of slices running in current AUs home LDU
    * @return Integer
    */
   public static Integer getNumberOfRunningSlicesinHomeLDU() {
       int numSlices = 0;
       // The platform state can be missing. In that case, or when the home LDU has no entry, the
       // count stays 0.
       PlatformStateResult platformState = AnalyticsMain.analytics.getInitParam().analyticsClient.getPlatformState();
       if (platformState != null && platformState.getPlatformStates() != null) {
           LDUID homeLdu = AnalyticsMain.analytics.getInitParam().lduService.getThisLDUId();
           if (platformState.getPlatformStates().get(homeLdu) != null) {
               Map<String, StartupState> slices = platformState.getPlatformStates().get(homeLdu);
               // Every slice key under the home LDU is counted, whatever its StartupState value.
               numSlices += slices.keySet().size();
           }
       }
       return numSlices;
   }

   /**
    * Add a resource that has not been loaded because the resource limit has been
    * exceeded.
    *
    * @param resId
    */
   public static void addNotLoadedResourceId(Integer resId) {
       // A null id is ignored. Otherwise the id is added locally and to the communicator under the
       // set's monitor, so readers of the set never see one change without the other.
       if (resId != null) {
           synchronized(notLoadedResourceIds) {
               notLoadedResourceIds.add(resId);
               AnalyticsMain.analytics.getGemfireCommunicator().addResourceToNotLoaded(resId);
           }
       }
   }

   /**
    * Add a number of resources that have not been loaded because the resource limit has been
    * exceeded.
    *
    * @param resIds
    */
   public static void addNotLoadedResourceId(List<Integer> resIds) {
       // A null or empty list is a no-op. Each id is also registered with the communicator while
       // the monitor is still held.
       if (resIds != null && resIds.size() > 0) {
           synchronized(notLoadedResourceIds) {
               notLoadedResourceIds.addAll(resIds);
               for (Integer resId : resIds) {
                   AnalyticsMain.analytics.getGemfireCommunicator().addResourceToNotLoaded(resId);
               }
           }
       }
   }

   /**
    * Remove the resource id from the not loaded resource list
    *
    * This method is thread safe because the operations are synchronized on the set.
    *
    * @param resId
    */
   public static void removeNotLoadedResourceId(Integer resId) {
       if (resId != null) {
           synchronized(notLoadedResourceIds) {
               // Removes the id from the local set and from the communicator together.
               // removeResourceCache and addResourceCache both call this, so a resource that
               // becomes loaded, or is removed, leaves the refused list.
               notLoadedResourceIds.remove(resId);
               AnalyticsMain.analytics.getGemfireCommunicator().removeResourceFromNotLoaded(resId);
           }
       }
   }

   /**
    * return a list of resource ids that have not been loaded into cache because
    * of resource limits.
    *
    * if erase is true, then the resource list is emptied, otherwise readonly.
    * This method is thread safe because the operations are synchronized on the set.
    *
    * @param erase
    * @return
    */
   public static List<Integer> getNotLoadedResourceIds(boolean erase) {
       List<Integer> result = null;
       synchronized(notLoadedResourceIds) {
           // Returns a copy, so callers can iterate it without holding the monitor. The erase flag
           // clears only the local set; the communicator's record is left as it is.
           result = new ArrayList<Integer>(notLoadedResourceIds);
           if (erase) {
               notLoadedResourceIds.clear();
           }
       }
       return result;
   }

   /**
    * Stores a freshly built resource cache in the resources region and updates the counters. It
    * returns true only when the cache was stored. A null cache, a failed lock, or a refused
    * resource gives false. A refused resource is one over the limits whose adapter kind is not the
    * exempt literal; it goes to the not-loaded list instead.
    */
   public static boolean addResourceCache(int resId, ResourceCache resCache, boolean resourceIsReloading) {
       if (resCache != null) {
           Lock<Integer> lock = null;
           if (resourceIsReloading) {
               // The per-resource lock is taken only for a reload, where an existing cache is
               // being replaced. If it cannot be obtained within its timeout, the method returns
               // false without touching the region.
               lock = LockManager.lockResource(resId);
               if (lock == null) {
                   logger.error("Unable to obtain lock within timeout for resourceId - " + resId + " and hence unable to add resource cache");
                   return false;
               }
           }
           try {
               if (!resourceIsReloading || lock != null) {
                   boolean isResourceLimitReached = isResourceLimitReached();
                   // Resources of the adapter kind named by this literal, compared
                   // case-insensitively, are stored even when the limits are reached.
                   if (!isResourceLimitReached || "vCenter Operations Adapter".equalsIgnoreCase(resCache.getAdapterKind())) {
                       // Get the current resCache, if any
                       ResourceCache oldResourceCache = getLocalResourceCache(resId);

                       // The previous local cache, if any, is passed to resourcePreloadCompleted
                       // before the put. The flag is true when either historic mode or historic
                       // view mode is enabled.
                       AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();
                       resCache.resourcePreloadCompleted(oldResourceCache, analyticsConfiguration.isHistoricMode() || analyticsConfiguration.isHistoricViewModeEnabled());

                       // The old cache was read before this put. After the put,
                       // getLocalResourceCache would return the new one, and the old attribute
                       // count could no longer be subtracted.
                       resources.put(resId, resCache);

                       // decrement previous attribute count. The new one will be incremented.
                       if (oldResourceCache != null) {
                           // Subtract the replaced cache's attributes before adding the new ones.
                           // For example, a reload from 40 to 45 attributes changes
                           // numberOfAttributes by +5 and does not count both caches.
                           decrementNumberOfAttributes(oldResourceCache.getAttributeCount());
                           if (logger.isInfoEnabled()) {
                               logger.info("Resource resId=" + resCache.getResourceId() + " reloaded successfully.");
                           }
                       }

                       // Remove this resource from the not loaded resource list
                       removeNotLoadedResourceId(resId);
                       // New attributes are counted after the resource leaves the not-loaded list.
                       incrementNumberOfAttributes(resCache.getAttributeCount());

                       // The boolean tells the statistics whether this was a reload, meaning an
                       // earlier cache existed, or a first load.
                       AnalyticsFastLoaderCache.Statistics.incrementNumberOfLoadedResourceCaches(
                               1,
                               oldResourceCache != null);

                       if (logger.isDebugEnabled()) {
                           logger.debug("Resource put in resource shared region: resourceId = "+ resId);
                       }
                       return true;
                   } else {
                       // add resource to not loaded list
                       addNotLoadedResourceId(resId);
                       addNotLoadedResourceId(resId);
                   }
               }
           }
           finally {
               // Reached on every path, including the early returns. When no reload was requested
               // the lock variable is still null here.
               LockManager.unlockResource(lock);
           }
       }

       // Reached for a null cache and for a resource refused because of limits.
       return false;
   }

   public static boolean removeResourceCache(int resId) {
       // Taken out of the region first, so the cleanup below works on the removed instance. A
       // missing resource returns false and changes nothing.
       ResourceCache resCache = resources.remove(resId);
       if (resCache != null) {
           // remove set of noDataReceiving alarms reported by air
           if (resCache.resourceKindType != CommonConstants.ResourceKindType.ADAPTER_INSTANCE) {
               Set<Integer> noDataReceivingAirIds = resCache.getAirIdsOfNoDataReceivingAlarmGenerated();
               if (noDataReceivingAirIds != null) {
                   for (Integer airId : noDataReceivingAirIds) {
                       getNoDataReceivingEventsHandler().processNoDataReceivingResourceIdImpl(airId, resId, false);
                   }
               }
           } else {
               // remove all alarms with resourceId set to this before marking this air inactive.
               getNoDataReceivingEventsHandler().removeAllNoDataReceivingResourceIdsFromAir(resId);
           }

           // Balances the increment made in addResourceCache, so numberOfAttributes keeps matching
           // the caches that remain.
           decrementNumberOfAttributes(resCache.getAttributeCount());

           // Remove this resource from the not loaded list if it was there.
           // This check should not be needed but is logically sound to do it here.
           removeNotLoadedResourceId(resId);
           // The second argument true is the same value the public relationship methods pass for
           // changes that spread to all slices.
           relationshipCache.removeRelaltioshipInfo(resCache.resourceUuid, true);
           AnalyticsFastLoaderCache.Statistics.incrementNumberOfRemovedResourceCaches(1);
           return true;
       } else {
           return false;
       }
   }

   public static Map<Integer, ResourceCache> getLocalPrimaryResourceCachesWithIds() {
       return AnalyticsMain.analytics.getGemfireCommunicator().getLocalPrimaryResourceCaches();
   }

   public static Collection<ResourceCache> getLocalPrimaryResourceCaches() {
       return AnalyticsMain.analytics.getGemfireCommunicator().getLocalPrimaryResourceCaches().values();
   }

   /**
    * Return resource cache ONLY if the resource is local, null is returned otherwise
    *
    * @param resourceId
    */
   public static ResourceCache getLocalResourceCache(Integer resourceId) {
       // Resolves only local primaries. A resource held by another slice gives null, just like an
       // unknown id.
       ResourceCache cache = getLocalResourceCacheInt(resourceId);

       if(PlatformEnvironment.isDebugMode()) {
           // Debug mode only. A resource that is in the region but missing from the local primary
           // view is logged with a stack trace, and null is still returned.
           if(cache == null && resources.containsKey(resourceId)) {
               Throwable e = new Throwable("Internal error: Local cache does not contain primary resource with id: " + resourceId);
               logger.error(e.getMessage(), e);
           }
       }

       return cache;
   }

   /**
    * Check if the resource is local (i.e. it exists in this slice)
    *
    * @param resourceId
    * @return
    */
   public static boolean isLocalResource(Integer resourceId) {
       ResourceCache cache = getLocalResourceCacheInt(resourceId);
       return cache != null;
   }

   /**
    * Internal method for getting resource cache by integer id, works only for local resources
    *
    * @param resourceId
    * @return
    */
   private static ResourceCache getLocalResourceCacheInt(Integer resourceId) {
       ResourceCache cache = null;

       try {
           // Every Throwable is caught, so callers cannot tell a lookup failure from a resource
           // that is simply not local. Geode serialization failures are logged at fatal level,
           // everything else at error.
           cache = AnalyticsMain.analytics.getGemfireCommunicator().getLocalPrimaryResourceCache(resourceId);
       } catch (Throwable t) {
           if (t instanceof SerializationException) {
               logger.fatal("Gemfire serialization exception: " + t.getMessage(), t);
           } else {
               logger.error("Failed to get local resource cache: " + t.getMessage(), t);
           }
       }

       return cache;
   }

   public static ResourceCache getLocalResourceCache(UUID resourceUuid) {
       // The UUID is first mapped to the internal integer id through the local id cache. An
       // unknown UUID gives a null id, and that null is passed on to getLocalResourceCache.
       Integer resourceId = ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resourceUuid);
       return getLocalResourceCache(resourceId);
   }

   public static Map<UUID, ResourceCache> getLocalResourceCaches(Collection<UUID> resourceUuids) {
       // UUIDs that do not resolve are missing from the id map. Resolved ids whose caches are not
       // local are skipped below. None resolving gives an immutable empty map.
       Map<UUID, Integer> uuidIntIds = ResourceKeyIdCacheUtil.getUuidInternalIdsFromLocalCache(resourceUuids);
       if ((uuidIntIds != null) && (!uuidIntIds.isEmpty())) {
           Map<UUID, ResourceCache> result = new HashMap<UUID, ResourceCache>(uuidIntIds.size());
           for (Integer resourceId : uuidIntIds.values()) {
               ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resourceId);
               if (resourceCache != null) {
                   // The result is keyed by the cache's own UUID rather than the requested one.
                   result.put(resourceCache.getResourceUuid(), resourceCache);
               }
           }
           return result;
       } else {
           return Collections.emptyMap();
       }
   }

   public static ResourceCache getLocalResourceCache(ResourceKey resourceKey) {
       Integer resourceId = ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resourceKey);
       return getLocalResourceCache(resourceId);
   }

   /**
    * Gets resource ids from all HA setup slices
    * @return
    */
   public static Set<Integer> getExistingResourceIds() {
       return getRegionKeySet(resources);
   }

   /**
    * Gets region keys from all HA setup slices
    * @param region
    * @return
    */
   public static <T> Set<T> getRegionKeySet(Region<T, ?> region) {
       // Keys come from every slice through the analytics client, not only from this slice's local
       // data.
       AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
       SetResult<T> regionExtResult = analyticsClient.getRegionKeySet(region);

       // A partial failure is only logged. Whatever keys did arrive are still returned, and a null
       // set becomes an empty HashSet, so callers never get null.
       if (regionExtResult.anyFailure()) {
           logger.error("Errors occured when trying to fetch primary region keys from slices - " + regionExtResult.getErrorMessage());
       }
       if (regionExtResult.getSet() != null) {
           return regionExtResult.getSet();
       } else {
           return new HashSet<T>();
       }
   }

   /**
    * Returns resource cache distribution by slice
    * @return map of sliceId's and resources present on each slice
    */
   public static Map<String, Set<Integer>> getResourceCacheDistribution() {
       LDUID homeLdu = AnalyticsMain.analytics.getInitParam().lduService.getThisLDUId();
       // Only the home LDU is queried, so the result covers the slices of this LDU only.
       SliceResourceCacheResult sliceResourceCacheResult = AnalyticsMain.analytics.getPlatformServer().getSliceResourceCachesInfo(new HashSet<>(Arrays.asList(new LDUID[] {homeLdu})));

       SliceResourceCacheResult.SliceResourceCacheInfo resCacheInfo = sliceResourceCacheResult.lduResourceCacheInfo.get(homeLdu);
       Map<String, Set<Integer>> resDistribution = new HashMap<String, Set<Integer>>();
       if (resCacheInfo != null && resCacheInfo.sliceResourceCacheInfo != null) {
           Map<String, SliceResourceCacheResult.SliceResourceCacheInfo.ResourceCacheInfo> resCacheInfoMap = resCacheInfo.sliceResourceCacheInfo;
           for (String instanceName : resCacheInfoMap.keySet()) {
               // Maps each slice instance name to its primary resource ids. Instances with no info
               // entry are left out rather than mapped to null.
               if (resCacheInfoMap.get(instanceName) != null) {
                   resDistribution.put(instanceName, resCacheInfoMap.get(instanceName).primaryResources);
               }
           }
       }
       return resDistribution;
   }

   /**
    * Updates existing resource cache
    */
   public static void updateExistingResourceCache(ResourceCache resourceCache) {
       try {
           long startTime = System.currentTimeMillis();
           // Writes the mutated cache back into the region. Callers that change a cache obtained
           // from getLocalResourceCache call this so the change is stored. Failures are logged and
           // not rethrown, so the caller cannot tell whether the write succeeded.
           resources.put(resourceCache.getResourceId(), resourceCache);
           logger.debug("Time taken to update resource cache - " + (System.currentTimeMillis() - startTime) + " for resource id - " + resourceCache.getResourceId());
       } catch (Throwable t) {
           if (t instanceof SerializationException) {
               logger.fatal("Gemfire serialization exception: " + t.getMessage(), t);
           } else {
               logger.error("Failed to update existing resource cache: " + t.getMessage(), t);
           }
       }
   }

   public static Map<Integer, Collection<DTObject>> getDtObjectsCache() {
       return dtObjectsCache;
   }

   /**
    * Holder for the latest pending value of one metric until updateLastValueOfAttributeCache
    * applies it.
    */
   private static class MetricDataCache {
       /**
        * Last value (trendline value and the time it was received).
        */
       public ResourceAttributeLastValueResult.TimeValue lastValue;
   }

   /**
    * Store last value for later update of actual resource cache instance
    *
    * @param resId
    * @param attrId
    * @param time
    * @param value
    */
   public static void storeLastValueOfAttribute(int resId, int attrId, long time, double value) {
       // Synchronize during we are creating missing MetricUpdateCaches
       // and adding data to pending value list (otherwise we would create two instances).
       synchronized (cachedMetricData) {
           // Resource and attribute ids are combined into one long key, so a single map covers all
           // resources.
           long metricId = CommonUtils.convertToMetricId(resId, attrId);
           MetricDataCache metricData = cachedMetricData.get(metricId);
           if (metricData == null) {
               metricData = new MetricDataCache();
           }
           metricData.lastValue = new ResourceAttributeLastValueResult.TimeValue(time, value);
           // Only the newest value is kept. Storing time 100 and then time 200 for the same metric
           // leaves only 200 pending. The same holder is put back again, which is harmless.
           cachedMetricData.put(metricId, metricData);
       }
   }

   /**
    * Update attribute cache with last value stored using storeLastValue.
    * As it modifies provided attributeCache instance, it is assumed it is called
    * under row lock on resource table and that attributeCache is loaded for
    * update (list of resources to load is different than list of resources for update).
    *
    * @param resourceCache
    * @param attributeCache
    */
   public static void updateLastValueOfAttributeCache(ResourceCache resourceCache, AttributeCache attributeCache) {
       assert(attributeCache != null);

       // Synchronize while updating metric cache (we can't use blocking queue in this case,
       // as multiple threads poll objects from the queue, thus we can't guarantee application
       // in correct order).
       synchronized (cachedMetricData) {
           int resId = resourceCache.getResourceId();
           long metricId = CommonUtils.convertToMetricId(resId, attributeCache.getAttributeId());
           // Remove rather than get, so a pending value is applied once. A later call for the same
           // metric finds nothing until storeLastValueOfAttribute runs again.
           MetricDataCache metricData = cachedMetricData.remove(metricId);
           if (metricData != null) {
               // Applied while the map's monitor is still held. A concurrent store for the same
               // metric therefore waits and stays pending for the next update instead of being
               // lost.
               attributeCache.update(resourceCache, metricData.lastValue.time, metricData.lastValue.value);
           }
       }
   }


   /**
    * Store last property value for later update of actual resource cache instance
    *
    * @param resourceId
    * @param data
    */
   public static void storeLastValueOfProperty(Integer resourceId, MetricData data) {
       assert(resourceId != null);
       assert(data != null);

       // Synchronize during we are creating missing map if needed
       // and adding data to pending value list (otherwise we would create multiple instances).
       synchronized (cachedPropertyData) {
           // The per-resource map is created lazily inside the monitor, so two threads never
           // create competing maps for the same resource.
           Map<MetricKey, MetricData> propData = cachedPropertyData.get(resourceId);
           if (propData == null) {
               propData = new HashMap<MetricKey, MetricData>();
               cachedPropertyData.put(resourceId, propData);
           }
           // Keyed by metric key, so a newer value for the same property replaces the older
           // pending one.
           propData.put(data.getMetricKey(), data);
       }
   }

   /**
    * Update attribute cache with last property value stored using storeLastValueOfProperty.
    * As it modifies provided propertyCache instance, it is assumed it is called
    * under row lock on resource table and that resource is loaded for
    * update (list of resources to load is different than list of resources for update).
    *
    * @param resourceId
    * @param propertyCache
    */
   public static void updateLastValueOfPropertyCache(Integer resourceId, PropertyCache propertyCache) {
       assert(resourceId != null);
       assert(propertyCache != null);

       // Synchronize while updating metric cache (we can't use blocking queue in this case,
       // as multiple threads poll objects from the queue, thus we can't guarantee application
       // in correct order).
       synchronized (cachedPropertyData) {
           // Nothing happens when this resource has no pending properties.
           Map<MetricKey, MetricData> propData = cachedPropertyData.get(resourceId);
           if (propData != null) {
               MetricData md = propData.remove(propertyCache.getMetricKey());
               if (md != null) {
                   // The string value is preferred. When it is null, the numeric value is turned
                   // into text; when both are null, null is passed to update.
                   String value = md.getStringValue();
                   if (value == null && md.getValue() != null) {
                       value = md.getValue().toString();
                   }

                   propertyCache.update(md.getTimestamp(), value);
               }
               // The outer entry is dropped once its last pending property is consumed, so
               // resources with nothing pending leave no entries behind.
               if (propData.isEmpty()) {
                   // Remove reference to empty map.
                   cachedPropertyData.remove(resourceId);
               }
           }
       }
   }

   /**
    * Check if the resourceId is reloading.
    *
    * @param resourceId
    * @return
    */
   public static boolean isResourceReloading(Integer resourceId) {
       return resourceLoader.isResourceReloading(resourceId);
   }

   /**
    * Update reloading status for resourceId.
    *
    * @param resourceId
    * @param isLoading True if resource is loading, false otherwise
    * @return State of resource after operation. This is negative if there was a problem, size of loading resourceId list otherwise.
    */
   public static int setResourceReloading(Integer resourceId, boolean isLoading) {
       return resourceLoader.setResourceReloading(resourceId, isLoading);
   }

   /**
    * Loads attribute caches of the given resources.
    *
    * @param resourceAttrIds
    */
   public static void loadResourceAttributeCaches(Map<Integer, Set<Integer>> resourceAttrIds) {
       resourceLoader.loadResourceAttributeCaches(resourceAttrIds);
   }

   /**
    * Load property caches for local primary resources based on user's config.
    *
    * @param resourceProperties
    */
   public static void loadResourcePropertyCaches(Map<Integer, Set<LoaderPropertyData>> resourceProperties) {
       // When property cache loading is disabled in configuration, the request is ignored and the
       // loader is never called.
       boolean loadProperties = AnalyticsMain.analytics.getAnalyticsConfiguration().isLoadPropertyCachesEnabled();
       if (loadProperties) {
           resourceLoader.loadResourcePropertyCaches(resourceProperties);
       }
   }

   public static void loadResourceCaches(Collection<Integer> resourceIds, boolean update) {
       resourceLoader.loadResourceCaches(resourceIds, update);
   }

   public static boolean isBadgeAlertEnabled(VMConstants.BadgeMetricEnum alertBadge, ResourceCache resourceCache) {
       return false;
   }

   public static boolean isVASetup() {
       return true;
   }

   /**
    * Update resources with renamed names (if they are loaded by the slice and are local)
    *
    * @param renamedResources
    */
   public static void updateRenamedResources(Map<Integer, String> renamedResources) {
       if (renamedResources != null) {
           for (Map.Entry<Integer, String> entry : renamedResources.entrySet()) {
               // Only local caches are renamed and written back; ids held by other slices are
               // skipped. No resource lock is taken here.
               ResourceCache resourceCache = getLocalResourceCache(entry.getKey());
               if (resourceCache != null) {
                   resourceCache.setResourceName(entry.getValue());
                   updateExistingResourceCache(resourceCache);
               }
           }
       }
   }


   /**
    * Marks the matching active alerts of each local resource as cancelled and notifies every alert
    * plugin. A null or empty resource set, or a null or empty alert set, does nothing. Non-local
    * resources are skipped, and no resource lock is taken.
    */
   public static void sendCanceledAlertForAllPlugins(Set<Integer> resourceIds, Set<UUID> alertIds, long cancelTime) {
       if (resourceIds != null && !resourceIds.isEmpty()) {
           if (alertIds == null || alertIds.isEmpty()) {
               return;
           }
           for (Integer resourceId : resourceIds) {
               ResourceCache resourceCache = getLocalResourceCache(resourceId);
               if (resourceCache != null) {
                   List<AlertBase> resourceActiveAlerts = resourceCache.getAllActiveAlerts();
                   for (AlertBase alert : resourceActiveAlerts) {
                          for (UUID alertId : alertIds) {
                              // Matches by comparing the alert's stored UUID string with the
                              // textual form of each requested id.
                              if (alert.getAlertID() != null
                                      && alert.getAlertID().getUUID().equals(
                                              alertId.toString())) {
                                  alert.setCancelDate(cancelTime);
                                  // Status value 2 is the value every cancel path in this file
                                  // assigns together with the cancel date.
                                  alert.setStatus(2);
                                  AlertTransmissionWrapper.getInstance().cancelAlertForAllPlugins(alert);
                                  logger.debug("Alert cancelation has been sent for Alert ID: " + alertId + " for all plugins");
                                  // After the first match, the next alert is examined, so each
                                  // alert is cancelled at most once.
                                  break;
                              }
                          }
                   }
                   // The cache is written back even when none of its alerts matched.
                   updateExistingResourceCache(resourceCache);
               }
           }
       }
   }

   public static void clearResourceCache(Collection<Integer> resourceIds, long cancelTime) {
       if (resourceIds == null || resourceIds.isEmpty()) {
           return;
       }
        logger.info("ClearResourceCache Started for " + resourceIds.size() + " resources.");
        // Thin wrapper that logs around removeResourceCaches and returns early on a null or empty
        // collection.
        removeResourceCaches(resourceIds, cancelTime);
        logger.info("ClearResourceCache Done for " + resourceIds.size() + " resources.");
   }

   /**
    * cancel alarms/alerts (resources not on this slice) that they reside in db.
    * @param resourceIds
    */
   private static void cancelAlarmsAlertsFromDB(List<Integer> resourceIds, long cancelTime) {
       // Cancels alarms and alerts stored in the database for resources that have no cache on this
       // slice. Alarms are looked up by integer id. Alerts are looked up by XDB document id, so
       // each integer id is converted first.
       if (resourceIds == null || resourceIds.isEmpty()) {
           return;
       }
       // cancel alarms
       IAlarmDataService alarmSvc = (IAlarmDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.ALARM_SHARDING_CLIENT);
       // Sharded alarm service from Spring. Every alarm returned is turned into an event and
       // cancelled through the alarm distributor.
       List<AlarmData> alarmRslt = alarmSvc.getAllActiveAlarms(resourceIds, null);
       if (alarmRslt != null && !alarmRslt.isEmpty()) {
           for (AlarmData alarmData : alarmRslt) {
               EventBase event = AlarmDistributorServer.eventFromAlarm(alarmData);
               AlarmDistributorServer.getInstance().cancelAlarm(event, cancelTime);
           }
       }

       // cancel alerts
       List<XDBDocumentID> resXdbIds = new ArrayList<XDBDocumentID>(resourceIds.size());
       {
           IResourceDataCachingService cachingService = AnalyticsEngine.getResourceDataCachingService();

           for (Integer resId : resourceIds) {
               // Ids without an XDB mapping are logged and skipped. Their alerts are not
               // cancelled.
               XDBDocumentID xdbId = cachingService.getIdByIntegerId(resId);
               if (xdbId == null) {
                   logger.error("Failed to convert from integer id to xdb id for " + resId);
                   continue;
               }
               resXdbIds.add(xdbId);
           }
       }

       // When no id converted, alert cancellation is skipped. The alarms above have already been
       // cancelled.
       if (resXdbIds.isEmpty()) {
           return;
       }

       IAlertDataService alertSvc = (IAlertDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.ALERT_SHARDING_CLIENT);
       Map<XDBDocumentID, Set<AlertData>> alertRslt = alertSvc.getAllActiveAlerts(resXdbIds, null);

       List<AlertData> alertDataList = new ArrayList<AlertData>();
       if (alertRslt != null && !alertRslt.isEmpty()) {
           // Alert sets from all resources are flattened into one list. Null sets are ignored.
           for (Set<AlertData> alertDatas : alertRslt.values()) {
           	if (alertDatas != null) {
           		alertDataList.addAll(alertDatas);
           	}
           }
       }

       for(AlertData alertData : alertDataList) {
           AlertBase ab = AlertData.alertFromAlertData(alertData);
           // Plugins are notified only for alerts that the distributor actually cancelled.
           if (AlertDistributorServer.getInstance().cancelAlert(ab, cancelTime)) {
        	   ab.setCancelDate(cancelTime);
			   ab.setStatus(2);
			   AlertTransmissionWrapper.getInstance().cancelAlertForAllPlugins(ab);
           }
       }
   }


   /**
    * Removes resource caches for de-assigned resources
    * @param resourceIds
    */
   public static void removeResourceCaches(Collection<Integer> resourceIds, long cancelTime) {
       // Removes the caches of de-assigned resources and cancels everything they still have
       // active. Per-resource work runs under each resource's lock. All cancellations happen
       // afterwards, outside the locks. Resources with no local cache have their stored alarms and
       // alerts cancelled from the database. Finally the population symptom cache is cleared for
       // every id passed in.
       if ( resourceIds == null || resourceIds.isEmpty()) {
           return;
       }

       logger.info("removeResourceCaches started for " + resourceIds.size() + " resources.");
       List<EventBase> allActiveAlarms = new ArrayList<EventBase>();
       List<AlertBase> allActiveAlerts = new ArrayList<AlertBase>();
       List<Integer> noLoadedResources = new ArrayList<Integer>();
       // The capacity metric cache is marked for all ids before any cache is removed.
       CapacityMetricCacheClearUtil.markResourcesToBeDeletedInCapacityMetricCache(new HashSet<>(resourceIds));
       for (Integer resourceId : resourceIds) {
           // A resource whose lock times out is only logged. It is neither removed nor counted as
           // not loaded, so its alarms and alerts are not cancelled here.
           Lock<Integer> lock = LockManager.lockResource(resourceId);
           if (lock != null) {
               try {
                   ResourceCache resourceCache = getLocalResourceCache(resourceId);
                   if (resourceCache != null) {

                       // Active alerts and alarms are collected before removal, because the cache
                       // cannot be reached through this slice once it leaves the region.
                       List<AlertBase> resourceActiveAlerts = resourceCache.getAllActiveAlerts();
                       if ((resourceActiveAlerts != null) && (!resourceActiveAlerts.isEmpty())) {
                           allActiveAlerts.addAll(resourceActiveAlerts);
                       }

                       List<EventBase> resourceActiveAlarms = resourceCache.getAllActiveAlarms(true);
                       if ((resourceActiveAlarms != null) && (!resourceActiveAlarms.isEmpty())) {
                           allActiveAlarms.addAll(resourceActiveAlarms);
                       }

                       try {
                           // remove the resource from cache
                           resourceCache.setActive(false);
                           // A failure while removing one resource is logged, and the loop goes on
                           // with the next id.
                           removeResourceCache(resourceId);
                       } catch (Exception e) {
                           logger.error("Error in removeResourceCaches for resourceId=" + resourceId + ". Message: " + e.getMessage(), e);
                       }
                   } else {
                       // Not local: handed to cancelAlarmsAlertsFromDB after the loop.
                       noLoadedResources.add(resourceId);
                   }
               } finally {
                   LockManager.unlockResource(lock);
               }
           } else {
               logger.error("Unable to obtain lock within timeout for resourceId - " + resourceId + " and hence unable to removeResourceCaches");
           }
       }

       // All collected alarms are cancelled in one batch, after every lock has been released. The
       // HashSet drops events that are equal to each other.
       AlarmDistributorServer.getInstance().cancelAlarms(new HashSet<EventBase>(allActiveAlarms), cancelTime);

       for (AlertBase alert : allActiveAlerts) {
           // Same pattern as the database path: mark cancelled and notify plugins only when the
           // distributor accepted the cancellation.
           if (AlertDistributorServer.getInstance().cancelAlert(alert, cancelTime)) {
        	   alert.setCancelDate(cancelTime);
			   alert.setStatus(2);
			   AlertTransmissionWrapper.getInstance().cancelAlertForAllPlugins(alert);
           }
       }
       // Handle removal for not loaded resourcces
       if(!noLoadedResources.isEmpty()) {
           // Cancel alarms/alerts from DB
           cancelAlarmsAlertsFromDB(noLoadedResources, cancelTime);
       }
       // remove the local resource from the population cache
       PopulationSymptomTSICache.getInstance().clearCacheForResources(resourceIds);

       logger.info("removeResourceCaches done for " + resourceIds.size() + " resources.");
   }

   public static RelationshipCache getRelationshipCache() {
       return relationshipCache;
   }

   public static RelationshipCache.ResourceRelationshipInfo getRelationshipInfo(UUID resUuid) {
       return relationshipCache.getRelaltioshipInfo(resUuid);
   }

   // put globally to all slices with propagation
   public static void createRelationshipInfo(UUID resourceUuid, ResourceKindKey resKindKey, CommonConstants.ResourceKindType resKindType, Collection<UUID> uuidParents, Collection<UUID> uuidChildren) {
       // Passes true as the last argument, the flag that the comment above ties to putting the
       // change to all slices.
       relationshipCache.createRelaltioshipInfo(resourceUuid, resKindKey, resKindType, uuidParents, uuidChildren, true);
   }

   // Removes relationships for resUuid globally to all slices with propagation
   public static void removeRelationshipInfo(UUID resUuid) {
      relationshipCache.removeRelaltioshipInfo(resUuid, true);
   }

   public static void setChildren(UUID resUuid, Collection<UUID> childrenUuids) {
      relationshipCache.setChildren(resUuid, childrenUuids, true);
   }

   public static void addRemoveChildren(UUID resUuid, Collection<UUID> childrenUuids, boolean add) {
      relationshipCache.addRemoveChildren(resUuid, childrenUuids, add, true);
   }

   /**
    * Applies an adapter-instance status change to each listed local resource under its lock, then
    * writes the cache back. Entries with a null or empty set of adapter instances are skipped
    * before any lock is taken.
    */
   public static void updateAdapterInstances(Map<Integer, Set<Integer>> resourceAdapterMap, CommonConstants.StatusActionTypeEnum type, boolean forceRecalculate) {
       Lock<Integer> lock = null;
       for (Map.Entry<Integer, Set<Integer>> entry : resourceAdapterMap.entrySet()) {
           Integer resId = entry.getKey();
           Set<Integer> airList = entry.getValue();
           if (airList == null || airList.isEmpty()) {
               continue;
           }
           // A lock timeout skips only this resource; the rest of the map is still processed.
           lock = LockManager.lockResource(resId);
           // lock is null if it could not be obtained within timeout
           if (lock != null) {
               try {
                   ResourceCache resourceCache = getLocalResourceCache(resId);
                   if (resourceCache != null) {

                       resourceCache.updateAdapterInstances(airList, type, forceRecalculate);

                       updateExistingResourceCache(resourceCache); // -- important
                   }
               } catch (Throwable e) {
                   // Any Throwable from one resource is logged, and the loop continues with the
                   // next entry.
                   logger.error("An error occured during checking thresholds for resource " + resId, e);

               } finally {
                   LockManager.unlockResource(lock);
               }
           } else {
               logger.error("Unable to obtain lock within timeout for resourceId - " + resId + " and hence unable to update adapter instances");
           }
       }
   }

   /**
    * Updates resource-adapter instances map
    *
    */
   public static class UpdateAdapterInstancesOperation implements AnalyticsInterface.ResourceCacheOperation<PlatformResult> {

       /**
        * Fixed serialization id for this operation object, which carries its parameters in final
        * fields.
        */
       private static final long serialVersionUID = -5955173540863432156L;
       private final Map<Integer, Set<Integer>> resourceAdapterMap;
       private final CommonConstants.StatusActionTypeEnum type;
       private final boolean forceRecalculate;

       public UpdateAdapterInstancesOperation(Map<Integer, Set<Integer>> resourceAdapterMap, CommonConstants.StatusActionTypeEnum type, boolean forceRecalculate) {
           this.resourceAdapterMap = resourceAdapterMap;
           this.type = type;
           this.forceRecalculate = forceRecalculate;
       }

       @Override
       public PlatformResult process(Map<Integer, UUID> resourceIds) {
           // Works on a copy, so the map held by this operation is not changed when process runs.
           Map<Integer, Set<Integer>> resourceAdapterMap = new HashMap<Integer, Set<Integer>>(this.resourceAdapterMap);
           // Keeps only the resources named in this process call. For example, a map for {1,2,3}
           // called with ids {2,5} updates resource 2 only.
           resourceAdapterMap.keySet().retainAll(resourceIds.keySet());

           AnalyticsEngine.updateAdapterInstances(resourceAdapterMap, type, forceRecalculate);

           // An empty result is returned; failures are only logged inside updateAdapterInstances.
           return new PlatformResult();
       }
   }

   /**
    * Add event to resource cache.
    *
    *
    * @param e a properly initialized instance of {@link EventBase} class
    */
   public static boolean addEvent(EventBase e) {
       // Returns false when the lock cannot be obtained, when the resource is not local, or when
       // processEvent rejects the event.
       assert e != null;
       boolean result = true;
       {
           int resourceId = e.getResId();
           Lock<Integer> lock = LockManager.lockResource(resourceId);
           if (lock != null) {
               try {
                   {
                       ResourceCache resourceCache = getLocalResourceCache(resourceId);
                       result = resourceCache != null;
                       if (result) {
                           if (logger.isDebugEnabled()) {
                               logger.debug(e.getMessageInfo() + ": resourceId = " + e.getResId() + ", event is set to process");
                           }
                           // The cache is written back after processing even when processEvent
                           // returns false.
                           result = resourceCache.processEvent(e);
                           updateExistingResourceCache(resourceCache);
                       }
                   }
               }
               finally {
                   LockManager.unlockResource(lock);
               }
           } else {
               logger.error("Unable to obtain lock within timeout for resourceId - " + resourceId + " and hence unable to add event - " + e.getMessageInfo());
               // A lock timeout is reported as false, the same as a non-local resource.
               result = false;
           }

       }

       return result;
   }

   public static void addFaultEvents(Set<FaultEvent> faultEvents, Integer resId) {
       Lock<Integer> lock = LockManager.lockResource(resId);
       if (lock != null) {
           try {
               ResourceCache resourceCache = getLocalResourceCache(resId);
               if (resourceCache != null) {

                   // All fault events are processed under one lock acquisition and saved with a
                   // single write-back.
                   for (FaultEvent event : faultEvents) {
                       resourceCache.processEvent(event);
                   }

                   updateExistingResourceCache(resourceCache); // -- important
               }
           } finally {
               if (lock != null) {
                   LockManager.unlockResource(lock);
               }
           }
       } else {
           logger.error("Unable to obtain lock within timeout for resourceId - " + resId + " and hence unable to add fault events");
       }
   }

   /**
    * Does nothing, apart from logging on lock timeout, when the resource is not local or the lock
    * cannot be taken.
    */
   public static void cancelAlarms(Set<UUID> alarmIds, int resId) {
       Lock<Integer> lock = LockManager.lockResource(resId);
       if (lock != null) {
           try {
               ResourceCache resourceCache = getLocalResourceCache(resId);
               if (resourceCache != null) {

                   resourceCache.cancelAlarms(alarmIds);

                   updateExistingResourceCache(resourceCache); // -- important
               }
           } finally {
               LockManager.unlockResource(lock);
           }
       } else {
           logger.error("Unable to obtain lock within timeout for resourceId - " + resId + " and hence unable to cancel Alarms");
       }
   }

   public static Set<UUID> cancelEvents(Set<UUID> eventIds, int resId) {
       Set<UUID> cancelledAlarmIds = null;
       Lock<Integer> lock = LockManager.lockResource(resId);
       if (lock != null) {
           try {
               ResourceCache resourceCache = getLocalResourceCache(resId);
               if (resourceCache != null) {

                   // The ids returned by the resource cache are handed back to the caller.
                   cancelledAlarmIds = resourceCache.cancelEvents(eventIds);

                   updateExistingResourceCache(resourceCache); // -- important
               }
           } finally {
               LockManager.unlockResource(lock);
           }
       } else {
           logger.error("Unable to obtain lock within timeout for resourceId - " + resId + " and hence unable to cancel events");
       }
       // A lock timeout or a non-local resource gives an immutable empty set, never null.
       if(cancelledAlarmIds == null) {
           return Collections.<UUID>emptySet();
       }
       return cancelledAlarmIds;
   }

   public static Set<UUID> cancelValueEvents(Map<Integer, Set<UUID>> valueEventIds, int resId) {
       Set<UUID> cancelledAlarmIds = null;
       Lock<Integer> lock = LockManager.lockResource(resId);
       if (lock != null) {
           try {
               ResourceCache resourceCache = getLocalResourceCache(resId);
               if (resourceCache != null) {

                   // Same sequence as cancelEvents, with event ids grouped by an integer key.
                   cancelledAlarmIds = resourceCache.cancelValueEvents(valueEventIds);

                   updateExistingResourceCache(resourceCache); // -- important
               }
           } finally {
               LockManager.unlockResource(lock);
           }
       } else {
           logger.error("Unable to obtain lock within timeout for resourceId - " + resId + " and hence unable to cancel value events");
       }
       if(cancelledAlarmIds == null) {
           return Collections.<UUID>emptySet();
       }
       return cancelledAlarmIds;
   }

   /**
    * Cancels every alert held by the local cache of the resource and writes the cache back. A
    * non-local resource or a lock timeout does nothing.
    */
   public static void cancelAllAlerts(int resId) {
       Lock<Integer> lock = LockManager.lockResource(resId);
       if (lock != null) {
           try {
               ResourceCache resourceCache = getLocalResourceCache(resId);
               if (resourceCache != null) {
                   resourceCache.cancelAllAlerts();
                   updateExistingResourceCache(resourceCache); // -- important
               }
           } finally {
               LockManager.unlockResource(lock);
           }
       } else {
           logger.error("Unable to obtain lock within timeout for resourceId - " + resId + " and hence unable to cancel alerts");
       }
   }

   public static Map<UUID, Long> cancelAlerts(Set<UUID> alertIds, int resId) {
       // A null or empty request is rejected before any lock is taken.
       if (alertIds == null || alertIds.isEmpty()) {
           logger.warn("cancel alerts: empty set of alerts to cancel");
           return Collections.<UUID, Long>emptyMap();
       }

       Map<UUID, Long> cancelledAlertIds = null;
       {
           Lock<Integer> lock = LockManager.lockResource(resId);
           if (lock != null) {
               try {
                   ResourceCache resourceCache = getLocalResourceCache(resId);
                   if (resourceCache != null) {
                       cancelledAlertIds = resourceCache.cancelAlerts(alertIds);
                       updateExistingResourceCache(resourceCache); // -- important
                   } else {
                       logger.warn("cancel alerts: failed to get the local resource cache: " + resId);
                   }
               } finally {
                   LockManager.unlockResource(lock);
               }
           } else {
               logger.error("Unable to obtain lock within timeout for resourceId - " + resId + " and hence unable to cancel alerts");
           }
       }

       // Lock timeout, non-local resource, or a null result all give an immutable empty map with a
       // warning.
       if (cancelledAlertIds == null) {
           logger.warn("cancel alerts: failed to cancel any alerts");
           return Collections.<UUID, Long>emptyMap();
       }

       return cancelledAlertIds;
   }

   public static AlertActionResult suspendAlerts(Set<UUID> alertIds, int minutes, int resId) {
       // Starts as an empty result, so a lock timeout or a non-local resource returns an empty
       // AlertActionResult rather than null.
       AlertActionResult result = new AlertActionResult();
       Lock<Integer> lock = LockManager.lockResource(resId);
       if (lock != null) {
           try {
               ResourceCache resourceCache = getLocalResourceCache(resId);
               if (resourceCache != null) {
                   result = resourceCache.suspendAlerts(alertIds, minutes);
                   updateExistingResourceCache(resourceCache);
               }
           } finally {
               LockManager.unlockResource(lock);
           }
       } else {
           logger.error("Unable to obtain lock within timeout for resourceId - " + resId + " and hence unable to suspendAlerts");
       }
       return result;
   }

   /**
    * Same sequence as suspendAlerts; the result comes from the resource cache when the resource is
    * local.
    */
   public static AlertActionResult takeOwnershipAlerts(Set<UUID> alertIds, int resId) {
       AlertActionResult result = new AlertActionResult();
       Lock<Integer> lock = LockManager.lockResource(resId);
       if (lock != null) {
           try {
               ResourceCache resourceCache = getLocalResourceCache(resId);
               if (resourceCache != null) {
                   result = resourceCache.takeOwnershipAlerts(alertIds);
                   updateExistingResourceCache(resourceCache);
               }
           } finally {
               LockManager.unlockResource(lock);
           }
       } else {
           logger.error("Unable to obtain lock within timeout for resourceId - " + resId + " and hence unable to take ownership of alerts");
       }
       return result;
   }

   /**
    * Same sequence as takeOwnershipAlerts.
    */
   public static AlertActionResult releaseOwnershipAlerts(Set<UUID> alertIds, int resId) {
       AlertActionResult result = new AlertActionResult();
       Lock<Integer> lock = LockManager.lockResource(resId);
       if (lock != null) {
           try {
               ResourceCache resourceCache = getLocalResourceCache(resId);
               if (resourceCache != null) {
                   result = resourceCache.releaseOwnershipAlerts(alertIds);
                   updateExistingResourceCache(resourceCache);
               }
           } finally {
               LockManager.unlockResource(lock);
           }
       } else {
           logger.error("Unable to obtain lock within timeout for resourceId - " + resId + " and hence unable to release ownership of alerts");
       }
       return result;
   }

   /**
    * Method checks existing Suspended Alert Set in resource Cache against input AlertUuid set and removes the element from the set if not present in input.
    * @param alertIds
    * @param resId
    */
   public static void updateExpiredSuspendedAlerts(Set<UUID> alertIds, int resId) {
       // Runs under the resource lock and writes the cache back only when the resource is local.
       Lock<Integer> lock = LockManager.lockResource(resId);
       if (lock != null) {
           try {
               ResourceCache resourceCache = getLocalResourceCache(resId);
               if (resourceCache != null) {
                   resourceCache.updateExpiredSuspendedAlerts(alertIds);
                   updateExistingResourceCache(resourceCache);
               }

           } finally {
               LockManager.unlockResource(lock);
           }
       } else {
           logger.error("Unable to obtain lock within timeout for resourceId - " + resId + " and hence unable to update expired suspended alerts");
       }
   }

   /**
    * Save event
    *
    * @param e
    */
   public static void addChangeEvent(EventBase e) {
       assert e != null;
       // No resource cache is supplied, so it is looked up locally. A non-local resource makes the
       // builder return null, and then the alarm is not saved.
       AttrIdOriginType attrIdOriginType = getAttrIdOriginType(e, null);
       if (attrIdOriginType != null) {
           // The origin info decides how the alarm distributor stores this change event.
           AlarmDistributorServer.getInstance().saveAlarm(e, attrIdOriginType.attributeId, attrIdOriginType.originType, attrIdOriginType.rkAttrKey);
       } else {
           logger.error("attrIdOriginType is null, Alarm is not saved!");
       }
   }

   // Builds AttrIdOriginType to be used with AlarmDistributorServer.saveAlarm()
   public static AttrIdOriginType getAttrIdOriginType(EventBase event, ResourceCache resCache) {
       // Builds the origin info used when saving an alarm. rkAttrKey starts as
       // adapterKind|resourceKind and the event type decides the rest. Any exception, including
       // the one thrown for a missing resource cache, is caught and logged, and the method returns
       // null.
       AttrIdOriginType result = null;
       try {
           Integer resourceId = event.getResId();
           // A caller-supplied cache is used as it is. Only a null cache triggers the local
           // lookup.
           if (resCache == null) {
               resCache = AnalyticsEngine.getLocalResourceCache(resourceId);
               if (resCache == null) {
                   // Should not happen, resource must be already in cache at this point
                   throw new IllegalArgumentException("Could not construct AttrIdOriginType instance, resource cache is null for resId :" + resourceId);
               }
           }
           Integer attributeId = null;
           MetricKey metricKey = null;
           Integer targetAttributeId = null;
           MetricKey targetMetricKey = null;
           Integer originType = null;
           String attributeKind = null;
           StringBuilder rkAttrKey = new StringBuilder(resCache.getAdapterKind());
           rkAttrKey.append("|");
           rkAttrKey.append(resCache.getResourceKind());
           // Set attributeId for alarms on metrics, properties
           if (event instanceof ValueEvent) {
               ValueEvent valueEvent = (ValueEvent)event;
               // Plain metric and property value events carry their attribute id and metric key
               // directly.
               if (valueEvent.getValueEventType() == CommonConstants.EventTypes.VALUE || valueEvent.getValueEventType() == CommonConstants.EventTypes.PROPERTYVALUE) {
                   attributeId = valueEvent.getAttrId32();
                   metricKey = valueEvent.getMetricKey();
               }
               // Composite value events get origin type 5 and no attribute id.
               if (valueEvent.getValueEventType() == CommonConstants.EventTypes.COMPOSITEVALUE) {
                   originType = 5;
               }
               // Population events add the symptom definition id to the key and get origin type 6.
               if (valueEvent.getValueEventType() == CommonConstants.EventTypes.POPULATIONVALUE) {
                   rkAttrKey.append("|");
                   rkAttrKey.append(valueEvent.getSymptomDefinitionId());
                   originType = 6;
               }

               //New Metric and Metric comparison Symptoms
               if(valueEvent.getValueEventType() == CommonConstants.EventTypes.COMPARISONVALUE) {
                   // Comparison events take both the source and target metric from the violation,
                   // add the source metric key to rkAttrKey, and return at once. The
                   // attribute-kind suffix below is never appended for them.
                   originType = 7;
                   ComparisonSymptomViolation violation = (ComparisonSymptomViolation) valueEvent.getViolation();
                   attributeId = violation.getMetricViolation().getMetricKeyId();
                   metricKey = violation.getMetricKey();
                   targetAttributeId = violation.getTargetMetricKeyId();
                   targetMetricKey = violation.getTargetMetricKey();

                   if(rkAttrKey != null && null != metricKey) {
                       rkAttrKey.append("|");
                       rkAttrKey.append(metricKey);
                   }

                   result = new AttrIdOriginType(attributeId, originType, rkAttrKey == null ? null : rkAttrKey.toString(), targetMetricKey, targetAttributeId);
                   return result;
               }
           }
           // Only value events without their own origin type, and all non-value events, reach this
           // branch.
           if (originType == null) {
               if (attributeId == null) {
                   // Default origin type for other types of events.
                   // For them attributeId and attributeKind are not used and will be null
                   originType = 4;
                   // Events with no attribute get origin type 4 and no rkAttrKey, so the suffix
                   // step below is skipped.
                   rkAttrKey = null;
               } else if (attributeId.intValue() != -1){
                   AttributeCache ac = resCache.getExistingAttributeCache(attributeId);
                   if (getSysAttributesKeyIdCache().containsValue(attributeId)) {
                       originType = 2;
                   } else {
                       originType = 0;
                   }
                   attributeKind = ac.getAttribute();
               } else {
                   // it is no data receiving type
                   assert metricKey != null;
            	   // The id -1 marks the no-data-receiving case. The attribute id is cleared and
            	   // the property cache found by metric key is used instead.
            	   attributeId = null;
                   PropertyCache pc = AnalyticsEngine.getPropertyCache(resourceId, metricKey);
                   if (pc != null) {
                       originType = 0;
                       attributeKind = metricKey.getMetric();
                   } else {
                       // With no property cache, the origin type stays null for this case.
                       logger.error("Property caches is null for res = " + resourceId + ", atrKeyName = " + metricKey);
                   }
               }
           }
           // Adds the attribute kind worked out above as the last segment of rkAttrKey.
           if(rkAttrKey != null) {
                rkAttrKey.append("|");
                rkAttrKey.append(attributeKind);
           }
           assert (attributeId != null || originType != null);
           result = new AttrIdOriginType(attributeId, originType, rkAttrKey == null ? null : rkAttrKey.toString());
       }
       catch (Exception e) {
           logger.error("Constructing AttrIdOriginType failed: " + e.getMessage(), e);
       }
       return result;
   }


   /**
    * Returns null when the resource is not local; otherwise it is whatever the resource cache
    * holds for the key.
    */
   public static PropertyCache getPropertyCache(int resourceId, MetricKey metricKey) {
      ResourceCache resourceCache = getLocalResourceCache(resourceId);
      if (resourceCache != null) {
         return resourceCache.getPropertyCache(metricKey);
      } else {
         return null;
      }
   }

   /**
    * Contains attribute key and strings representing it
    */
   public static final class AttrIdOriginType {
       /**
        * Null for events that are not about one attribute, and for the no-data-receiving case.
        */
       public Integer attributeId;
       /**
        * Numeric origin category chosen in getAttrIdOriginType: 0, 2, 4, 5, 6 or 7, or null when a
        * no-data-receiving property has no cache.
        */
       public Integer originType;
       public String rkAttrKey; // format: ADAPTER_KIND|RESOURCE_KIND<|SYMPTOM_DEF><|ATTR_KEY>

       /**
        * Set only by the five-argument constructor, which is used for comparison events.
        */
       public Integer targetAttributeId;
       public MetricKey targetMetricKey;

       public AttrIdOriginType(Integer attributeId, Integer originType, String rkAttrKey) {
           this.attributeId = attributeId;
           this.originType = originType;
           this.rkAttrKey = rkAttrKey;
           this.targetAttributeId = null;
           this.targetMetricKey = null;
       }

       public AttrIdOriginType(Integer attributeId, Integer originType, String rkAttrKey, MetricKey targetMetricKey, Integer targetAttributeId) {
           this.attributeId = attributeId;
           this.originType = originType;
           this.rkAttrKey = rkAttrKey;
           this.targetAttributeId = targetAttributeId;
           this.targetMetricKey = targetMetricKey;
       }
   }

   /**
    * Method is to check if a sparkEvent(alarm/alert symptom) is persisted in the attribute cache. This is used in plotting sparklines for the
    * symptoms information on UI
    * @param resourceId
    * @param attrId32
    * @return
    */
   public static SparkLineResult.SparkLineData getAttributeActiveAlarmInfo(int resourceId, int attrId32) {
       // Null when the resource is not local, the attribute has no cache, or neither alarm is set.
       // A missing cache is not logged.
       SparkLineResult.SparkLineData spEventInfo = null;
       // Not finding active cache is not considered an error
       ResourceCache resourceCache = getLocalResourceCache(resourceId);
       if (resourceCache != null) {
           AttributeCache ac = resourceCache.getExistingAttributeCache(attrId32);
           if (ac != null) {
               // Order is important HT+ has precedence over DT+
               ValueEvent event = ac.getHtAlarm();
               if (event == null) {
                   event = ac.getDtAlarm();
               }
               if (event != null) {
                   // The fourth SparkLineData argument is passed as null.
                   spEventInfo = new SparkLineResult.SparkLineData(event.getEventClass(), event.getEventSubclass(), event.isKeyPerformanceIndicator(), null);
               }
           }
       }
       return spEventInfo;
   }

   /**
    * Method will be called during Analytics Initialization to load the local string values cache.
    */
   public static boolean loadLocalCaches() {
       // Only the string values cache is loaded. True is returned when init completes; an
       // exception from init propagates after the finish message is logged.
       try {
           logger.info("Loading string values... ");
           stringValues.init();
           return true;
       }
       finally {
           logger.info("loadLocalCache finished");
       }
   }

   /**
    * Preloads DT objects and loads resource caches for the given resources.
    *
    * @param resourceIds
    * @param statistics
    * @return ids of resources that failed to load
    */
   public static Set<Integer> loadResourceCaches(Set<Integer> resourceIds, LoadCacheStatistics statistics) {
       // Bulk load used at start-up or on assignment. It gets active metrics per resource,
       // preloads missing DT objects into the distributed DT region, loads the resource caches,
       // and on success starts relationship sync. The returned set holds the ids that failed.
       int resourceCount = resourceIds.size();

       long time = System.currentTimeMillis();

       PlatformTracer availableMetricsTracer = new PlatformTracer("Getting ResourceAvailableMetrics");

       MetricDataRetriever dataRetriever = AnalyticsMain.analytics.getMetricDataRetriever();
       // The active-metric map is fetched once and used both to choose which DT objects to preload
       // and for the cache load below.
       Map<Integer, ResourceMetricsResult.ResourceMetrics> resourceAvailableMetrics = dataRetriever.getResourceActiveMetrics(resourceIds, true);
       statistics.tracer.add(availableMetricsTracer.end());
       logger.log(CustomLogLevel.information, "Getting ResourceAvailableMetrics finished in " + (System.currentTimeMillis() - time) + "ms. (resource count=" + resourceCount + ")");
       time = System.currentTimeMillis();

       PlatformTracer dtTracer = new PlatformTracer("Preloading DT Objects");

       logger.log(CustomLogLevel.information, "Preloading DT object cache started (resource count=" + resourceCount + ") ...");

       // Preload all DT objects
       DTClient dtClient = AnalyticsMain.analytics.getInitParam().dtClient;

       // Snapshot of resource ids whose DT objects are already in this member's primary data of
       // the DT region, so they are not fetched again.
       Set<Integer> alreadyLoadedDTs = new HashSet<Integer>(PartitionRegionHelper.getLocalPrimaryData(dtObjectsCache).keySet());

       Map<Integer, Set<Integer>> resourceIdsToLoadDT = new HashMap<Integer, Set<Integer>>(resourceAvailableMetrics.size());
       for (Map.Entry<Integer, ResourceMetricsResult.ResourceMetrics> entry : resourceAvailableMetrics.entrySet()) {
           Integer resourceId = entry.getKey();
           if (!alreadyLoadedDTs.contains(resourceId)) {
               ResourceMetricsResult.ResourceMetrics value = entry.getValue();
               // Resources with no active metrics are not preloaded; their DT objects would be
               // requested for an empty metric set.
               if (value != null && value.size() > 0) {
                   Set<Integer> metricIds = new HashSet<Integer>(value.size());
                   for (int metricId : value.getMetricIds()) {
                       metricIds.add(metricId);
                   }

                   resourceIdsToLoadDT.put(resourceId, metricIds);
               }
           }
       }

       // The DT client is called only when at least one resource needs DT objects.
       if (resourceIdsToLoadDT.size() > 0) {
           DTObjectsResult dtObjectsResult = dtClient.preloadDTObjects(resourceIdsToLoadDT);
           dtTracer.add(dtObjectsResult.getTracer());
           // Preload failures are only logged. Resource caches are still loaded with whatever DT
           // objects arrived.
           if (dtObjectsResult.anyFailure()) {
               logger.error(dtObjectsResult.formatErrorMessage("Failed to preload dt objects during resource cache load: "));
           }
           if (logger.isDebugEnabled()) {
               logger.debug("Preload call trace = \n" + dtObjectsResult.getTracer());
           }
           Map<Integer, Collection<DTObject>> dtObjects = dtObjectsResult.getDTObjects();
           int count = dtObjects != null ? dtObjects.size() : 0;
           int dtObjectCount = count;
           if (dtObjects != null) {
               for (Collection<DTObject> list: dtObjects.values()) {
                   dtObjectCount += list.size();
               }
           }
           logger.log(CustomLogLevel.information, "Preloaded DT objects of " + count + " resources, " + dtObjectCount + " DTObjects in " + (System.currentTimeMillis() - time) + "ms.");
           if (count > 0) {
               long putStartTime = System.currentTimeMillis();
               PlatformTracer putTracer = new PlatformTracer("Putting DT objects into DT objects cache");
               // The DT objects go into the distributed region before the resource caches are
               // built, because loadResourceCachesT receives the region.
               dtObjectsCache.putAll(dtObjects);
               if (logger.isInfoEnabled()) {
                   logger.info("Putting DT objects of " + count + " resources into cache finished in " + (System.currentTimeMillis() - putStartTime) + "ms.");
               }
               dtTracer.add(putTracer.end());
           }
       }
       statistics.tracer.add(dtTracer.end());
       logger.info("Preloading DT object cache finished in " + (System.currentTimeMillis() - time) + "ms. (resource count=" + resourceCount + ")");

       logger.log(CustomLogLevel.information, "Resource cache load started (totalCount=" + resourceCount + ") ...");
       long startLoadResourceCachesTime = System.currentTimeMillis();

       boolean isLoadAllResources = AnalyticsMain.analytics.getAnalyticsConfiguration().isLoadAllResources();

       Set<Integer> failedLoadResources = AnalyticsDBUtil.loadResourceCachesT(resourceIds, isLoadAllResources, dtObjectsCache, false, statistics, resourceAvailableMetrics);

       // A null result, or every resource failing, returns the whole input set and skips
       // relationship sync. An empty input also ends here, because 0 failures equals 0 resources.
       if (failedLoadResources == null || failedLoadResources.size() == resourceIds.size()) {
           logger.error("Could not load resource caches for all resources.");
           return resourceIds;
       }

       // Reached only when at least one resource loaded. Relationship sync starts after this log
       // line.
       int loadedResources = resourceCount - failedLoadResources.size();

       logger.log(CustomLogLevel.information, "Time for loading resource caches for " + loadedResources + " resources: " + (System.currentTimeMillis() - startLoadResourceCachesTime) + " ms");

       // Start the relationship cache sync
       relationshipCache.startSync();

       return failedLoadResources;
   }

   /**
    * Null when the resource is not local; otherwise the lookup is delegated to the resource cache.
    */
   public static DTObject retrieveDTObject(Integer resourceId, Integer attributeID, DTType dtType) {
       ResourceCache resourceCache = getLocalResourceCache(resourceId);
       if (resourceCache != null) {
           return resourceCache.retrieveDTObject(attributeID, dtType);
       } else {
           return null;
       }
   }

   /**
    * Stores DT objects in the distributed region and in each local resource cache. The returned
    * set holds only the resources whose lock timed out. Non-local resources are skipped silently,
    * and a null input gives an empty set.
    */
   public static Set<Integer> cacheDTObjects(Map<Integer, DTObjectList> dTObjects) {
       Set<Integer> failedResIds = new HashSet<Integer>();

       // The whole map is put into the distributed DT region first, including resources whose lock
       // later times out here.
       if ( dTObjects != null) {
           logger.info("Caching DT objects for " + dTObjects.size() + " resources ");

           // First put dtobjects into distributed dt object cache
           dtObjectsCache.putAll(dTObjects);

           // Put dtobjects into resource caches
           for (Map.Entry<Integer, DTObjectList> entry : dTObjects.entrySet()) {
               Integer resourceId = entry.getKey();
               Lock<Integer> lock = null;

               // Each resource is locked on its own, so a slow resource delays only its own
               // update.
               lock = LockManager.lockResource(resourceId);

               if (lock != null) {
                   try {
                       ResourceCache resourceCache = getLocalResourceCache(resourceId);
                       if (resourceCache != null) {
                           DTObjectList resourceDTObjects = entry.getValue();
                           for (DTObject dtObject : resourceDTObjects) {
                               resourceCache.cacheDTObject(dtObject.getAttrKeyId(), dtObject);
                           }
                           updateExistingResourceCache(resourceCache); // -- important
                       }

                   } finally {
                       LockManager.unlockResource(lock);
                   }
               } else {
                   logger.error("Unable to obtain lock within timeout to update resource cache for resourceId - " + resourceId + " So, not caching DT objects for the same");
                   // Reported to the caller. Its DT objects are already in the distributed region
                   // but not in its resource cache.
                   failedResIds.add(resourceId);
               }
           }
       }

       return failedResIds;
   }

    /**
     * Return the integer id of the system attribute. For fixed system attributes, a corresponding dummy
     * metric key is created in the metric key table with the metric name
     * System Attributes|&lt;key&gt;.
     *
     * @param attrKey
     * @return
     */
    public static synchronized Integer getAttributeKeyIdByName(String attrKey) {
       // used only for unit tests
       String unitTestProperty = System.getProperty("RUNNINGUNITTEST");
       // When the RUNNINGUNITTEST system property is set, fixed ids are returned and neither the
       // region nor the database is touched. Any key not listed gets 21. The method is static
       // synchronized, so it shares the class monitor with createAttributeKey and
       // getTotalAlarmMetricId.
       if (unitTestProperty != null) {
           if (attrKey.equals("health")) {
               return 1;
           } else if (attrKey.equals("all_metrics")) {
               return 2;
           } else if (attrKey.equals("ki_metrics")) {
               return 3;
           } else if (attrKey.equals("active_alarms")) {
               return 4;
           } else if (attrKey.equals("new_alarms")) {
               return 5;
           } else if (attrKey.equals("active_ki_alarms")) {
               return 6;
           } else if (attrKey.equals("new_ki_alarms")) {
               return 7;
           } else if (attrKey.equals("child_all_metrics")) {
               return 8;
           } else if (attrKey.equals("child_ki_metrics")) {
               return 9;
           } else if (attrKey.equals("child_active_alarms")) {
               return 10;
           } else if (attrKey.equals("child_new_alarms")) {
               return 11;
           } else if (attrKey.equals("child_active_ki_alarms")) {
               return 12;
           } else if (attrKey.equals("child_new_ki_alarms")) {
               return 13;
           } else if (attrKey.equals("total_alarms")) {
               return 14;
           } else if (attrKey.equals("availability")) {
               return 15;
           } else if (attrKey.equals("change_index")) {
               return 16;
           }else if (attrKey.equals("alert_count_critical")) {
               return 17;
           }else if (attrKey.equals("alert_count_immediate")) {
               return 18;
           }else if (attrKey.equals("alert_count_warning")) {
               return 19;
           }else if (attrKey.equals("alert_count_info")) {
               return 20;
           }else {
               return 21;
           }
       }

       // now we do an explict lookup in the database to get the attribute key id first. If we don't find it
       // then create the system attribute name and then insert into the database.

       Integer keyId = sysAttributesKeyIdCache.get(attrKey);

       // On a region miss, the id is found or created through the metric key service and cached.
       // If that fails, null is returned and nothing is cached, so the next call tries again.
       if (keyId == null) {
           keyId = updateSystemAttributeKeyCache(attrKey);
       }

       return keyId;
   }

   /**
    * Returns the integer id of the attributekey and caches it
    * for the system attribute if found, else logs an error.
    * @param attrKey
    * @return
    */
   private static Integer updateSystemAttributeKeyCache(String attrKey) {
       Integer attrKeyId = null;

       // try to locate this attribute key in the existing tables
       MetricKey metricKey = MetricKeyReferences.getMetricKey("System Attributes|" + attrKey);
       // The key is the name prefixed with System Attributes|; it is looked up first and created
       // if missing.
       attrKeyId = getOrCreateAttributeKeyId(metricKey);

       // Only a found id is cached, in both the key-to-id region and the id set, which keeps
       // isSystemAttribute and the key-id lookups consistent.
       if (attrKeyId != null) {
           // update the cache with newly found id
           sysAttributesKeyIdCache.put(attrKey, attrKeyId);
           sysAttributesIds.add(attrKeyId);

           logger.info("Found id " + attrKeyId + " for system attribute " + attrKey);
       } else {
           logger.error("Could not locate id for system attribute " + attrKey);
       }

       return attrKeyId;
   }

   /**
    * Initialize the system attribute keys cache by using the system attribute enum
    */
   public static void loadSystemAttributeKeysCache() {

       logger.info("loadSystemAttributeKeysCache:Start");

       for (CommonConstants.SystemAttributeEnum attr : CommonConstants.SystemAttributeEnum.values()) {
           logger.debug("loadSystemAttributeKeysCache:"+attr.getKey());
           // Warms both system attribute caches for every enum key. The returned ids are not used
           // here.
           getAttributeKeyIdByName(attr.getKey());
       }
       logger.info("loadSystemAttributeKeysCache:end");
   }

   public static GemFireSet<Integer> getSystemAttributes() {
       return sysAttributesIds;
   }

   public static boolean isSystemAttribute(int attributeId) {
       // Membership in the Geode-backed id set filled by updateSystemAttributeKeyCache.
       return sysAttributesIds.contains(attributeId);
   }

   public static Map<String, Integer> getSysAttributesKeyIdCache() {
       return sysAttributesKeyIdCache;
   }

   /**
    * Return string value representation of given double value
    *
    * @param number
    * @return string value representation of number
    */
   public static String getStringValue(double number) {
       // The double is cast to int before lookup, which truncates toward zero, so 3.9 and 3.0 both
       // look up entry 3.
       return stringValues.get((int)number);
   }

   /**
    * @return Number of values in the cache.
    */
   public static int getStringValuesCacheSize() {
       return stringValues.getCacheSize();
   }

   /**
    * Bulk get integer ids from string keys, used to convert string values to an integers
    *
    * @param strings
    * @return
    */
   public static Map<String, Integer> getIntegersForStrings(Set<String> strings) {
       // Bulk conversion done entirely by the resource data service.
       DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
       IResourceDataService resourceDataService = dataServiceContainer.getResourceDataService();
       return resourceDataService.getIntegersForStrings(strings);
   }

   public static Integer getTotalAlarmMetricId() {
       // Lazy double-checked initialisation under the class monitor. A null result is not
       // remembered, so later calls try again.
       if (totalAlarmMetricId == null) {
           synchronized (AnalyticsEngine.class) {
               if (totalAlarmMetricId == null) {
                   totalAlarmMetricId = getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.TOTAL_ALARMS.getKey());
               }
           }
       }
       return totalAlarmMetricId;
   }

   /**
    * Worker which loads last metric values from FSDB into resource caches.
    *
    */
   public static class LoadLastValues extends WorkItem {

       /**
        * Map from resource id to the attribute ids whose last value should be loaded from FSDB.
        */
       private final Map<Integer, Collection<Integer>> resourceAttributes;

       public LoadLastValues(Map<Integer, Collection<Integer>> resourceAttributes) {
           this.resourceAttributes = resourceAttributes;
       }

       @Override
       public void run() {
           long startTime = System.currentTimeMillis();
           if (logger.isInfoEnabled()) {
               logger.info("Load last values from FSDB for " + resourceAttributes.size() + " resources.");
           }

           // Runs on the load-last-values pool thread and only logs the outcome; nothing is
           // returned to whoever queued it.
           int attrCountUpdated = loadLastValuesForResource(resourceAttributes);

           if (logger.isInfoEnabled()) {
               long endTime = System.currentTimeMillis();
               logger.info("Updated last values for " + resourceAttributes.size() + " resources, " + attrCountUpdated + " metrics, took " + (endTime - startTime) + " ms.");
           }
       }

       private int loadLastValuesForResource(Map<Integer, Collection<Integer>> mapResIdToAttributeId) {
           MetricDataRetriever dataRetriever = AnalyticsMain.analytics.getMetricDataRetriever();
           // Last points for all requested resources are fetched in one call. Each resource is
           // then updated under its own lock.
           Map<Integer, Map<Integer, ResourceAttributeLastValueResult.TimeValue>> resToAttrTVal = dataRetriever.getLastDataPoints(mapResIdToAttributeId);
           int count = 0;
           for (Map.Entry<Integer, Map<Integer, ResourceAttributeLastValueResult.TimeValue>> resToAttrTValEntry : resToAttrTVal.entrySet()) {
               Integer resourceId = resToAttrTValEntry.getKey();
               Map<Integer, ResourceAttributeLastValueResult.TimeValue> attrTValEntry = resToAttrTValEntry.getValue();
               // A resource whose lock times out is logged and skipped; the rest continue.
               Lock<Integer> lock = LockManager.lockResource(resourceId);
               if (lock != null) {
                   try {
                       ResourceCache resourceCache = getLocalResourceCache(resourceId);
                       if (resourceCache != null) {
                           for (Map.Entry<Integer, ResourceAttributeLastValueResult.TimeValue> entry : attrTValEntry.entrySet()) {
                               ResourceAttributeLastValueResult.TimeValue tVal = entry.getValue();
                               if (tVal != null) {
                                   AttributeCache attributeCache = resourceCache.getExistingAttributeCache(entry.getKey());
                                   // A value is applied only if the attribute still has no last
                                   // value. A value that arrived while this work item waited in
                                   // the pool is not overwritten by older stored data.
                                   if ((attributeCache != null) && (attributeCache.getLastValue() == null)) {
                                       attributeCache.update(resourceCache, tVal.time, tVal.value);

                                       // Badge attributes also recompute their badge state from
                                       // the resource's threshold settings after the update.
                                       if((attributeCache instanceof BadgeAttributeCache)) {
                                           ((BadgeAttributeCache)attributeCache).updateBadgeState(resourceCache.getBadgeThresholdSettingsForResource());
                                       }
                                       // Counts applied metrics only; this count is the figure
                                       // logged by run.
                                       count++;
                                   }
                               }
                           }

                           // Written back for every local resource, even when none of its
                           // attributes needed a value.
                           updateExistingResourceCache(resourceCache);
                       } else if (logger.isInfoEnabled()) {
                           logger.info("Could not update last values for resourceId=" + resourceId + ", ResourceCache is null.");
                       }
                   } finally {
                       LockManager.unlockResource(lock);
                   }
               } else {
                   logger.error("Unable to obtain lock within timeout for resourceId - " + resourceId + " and hence unable to update last values");
               }
           }
           return count;
       }
   }


   /**
    * Preload last value for attributes.
    *
    * @param resourceIds
    */
   public static void preloadLastValuesFromFSDB(Collection<Integer> resourceIds) {
       // For local resources, collects attributes that have no last value yet. Non-local resources
       // and resources with nothing missing are left out.
       Map<Integer, Collection<Integer>> resourceAttributes = new HashMap<Integer, Collection<Integer>>(resourceIds.size());
      for (Integer resourceId : resourceIds) {
               ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resourceId);
               if (resourceCache != null) {
                   List<Integer> attributeIds = new ArrayList<Integer>(resourceCache.getAttributeCache().size());
                   for (AttributeCache attributeCache : resourceCache.getAttributeCache()) {
                       if (attributeCache.getLastValue() == null) {
                           attributeIds.add(attributeCache.getAttributeId());
                       }
                   }
               if (attributeIds.size() > 0) {
                           resourceAttributes.put(resourceCache.getResourceId(), attributeIds);
                   }
               }
         }

       if (logger.isDebugEnabled()) {
           logger.debug("Schedule " + resourceAttributes.size() + " resources to load last values from FSDB.");
       }
       // Nothing is queued when no attribute needs a value. Otherwise all resources go into a
       // single work item, so they are loaded together asynchronously.
       if (resourceAttributes.size() > 0) {

           loadLastValuesThreadPool.addWork(new LoadLastValues(resourceAttributes));
       }
   }

   /**
    * Delete resources' data files from FSDB for the given time range
    * @param deleteResources
    * @param startTime
    * @param endTime
    */
   public static void deleteResourcesFromFsdb(Collection<Integer> deleteResources, long startTime, long endTime) {
       // Each resource gets its own deleteFile call over the same time range.
       FsdbClient fsdb = AnalyticsMain.analytics.getFsdbClient();
       for(Integer resourceId : deleteResources) {
           PlatformResult result = fsdb.deleteFile(resourceId, startTime, endTime);
           // A failure is logged and the loop continues, so one bad resource does not stop the
           // deletion of the rest.
           if (result.anyFailure()) {
               logger.error(result.formatErrorMessage("Delete FSDB file for resource " + resourceId + " failed: "));
           }
       }
   }

   /**
    * Sets Adapter state to COLLECTOR_DOWN for all resources of particualr adapter, which are running on slice,
    * using an UpdateAdapterInstancesOperation, and then updates the collector resource itself if it is on this slice.
    *
    * @param collResId
    * @param collectorAirId
    * @param resourceAdapterMap
    */
   public static void setCollectorDown(int collResId, int collectorAirId, Map<Integer, Set<Integer>> resourceAdapterMap) {
       // Marks the resources of a downed collector as collector-down on whichever slice holds each
       // of them, then updates the collector resource itself if it is local.
       if (logger.isInfoEnabled()) {
           logger.info("setCollectorDown -> resource count" + resourceAdapterMap.size() + " collector id = " + collResId);
       }
       // Update adapter instances of all resources that belong to the adapter in one operation.
       // Only resources that are on this slice are examined.
       if (!resourceAdapterMap.isEmpty()) {
           AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;

           // forceRecalculate is false for the member resources; the collector resource below is
           // updated with true.
           UpdateAdapterInstancesOperation operation = new UpdateAdapterInstancesOperation(resourceAdapterMap, CommonConstants.StatusActionTypeEnum.COLLECTOR_DOWN_UPDATE, false);
           // Runs the operation against the slices holding these resource ids. In each one,
           // process keeps only its own ids before updating.
           analyticsClient.performOperationOnResources(operation, PlatformResult.class, null, resourceAdapterMap.keySet());
       }

       // Update the collector resource only if it is on this slice.
       Lock<Integer> lock = LockManager.lockResource(collResId);
       if (lock != null) {
           try {
               ResourceCache resourceCache = getLocalResourceCache(collResId);
               if (resourceCache != null) {
                   Set<Integer> airIds = Collections.singleton(collectorAirId);
                   // After the adapter status update, outdated alarms are cancelled, comparison
                   // symptoms are rechecked at the cache's last timestamp, and alerts are managed.
                   // All run in this order under one lock, and the cache is saved last.
                   resourceCache.updateAdapterInstances(airIds, CommonConstants.StatusActionTypeEnum.COLLECTOR_RESOURCE_DOWN_UPDATE, true);
                   resourceCache.cancelOutdatedAlarms();
                   resourceCache.checkComparisonSymptoms(resourceCache.getLastTimestamp(), true);
                   resourceCache.manageAlerts();

                   // Save resource cache
                   updateExistingResourceCache(resourceCache);
               }
           } catch (Exception e) {
               // Errors while updating the collector resource are logged, not rethrown.
               logger.error("Error while updating collector resource statuses and health id = " + collResId, e);
           } finally {
                   LockManager.unlockResource(lock);
           }
       } else {
           logger.error("Unable to obtain lock within timeout for resourceId - " + collResId + " and hence unable to perform collectorDown");
       }
   }

   /**
    * Check if this resource needs to have the system health computed. The logic is:
    * 1. this is vCOps adapter....
    * 2. its a container.
    * else false.
    *
    * @param adapterKind
    * @param resourceKind
    * @return
    */
   public static boolean isSystemHealthConsideredResource(String adapterKind, String resourceKind) {
       boolean result = false;
       if (adapterKind != null && resourceKind != null) {
           // Only the adapter kind decides the result: true for either of the two literals,
           // compared case-insensitively. resourceKind is checked for null but not otherwise used.
           result = "vCenter Operations Adapter".equalsIgnoreCase(adapterKind) || "Container".equalsIgnoreCase(adapterKind);
       } else {
           // When both are null, the log names adapterKind.
           logger.error("Function called with null " + (adapterKind == null ? "adapterKind" : "resourceKind"));
       }
       return result;
   }

   /**
    * Return a not-modifiable colelction of resource ids that is currently part of this slice.
    *
    * A user of this method should understand that the caller can cause a ConcurrentModification
    * exception since it returns an unmodifiable collection, which may changed by the underlying
    * producer AND the user of the collection must be able to handle for example resources
    * being de assigned while processing .
    *
    * @return
    */
   public static Collection<Integer> getActiveResourceIds() {
       // Read-only view over the resources region's key set. It is not a copy, so it reflects
       // later additions and removals.
       return Collections.unmodifiableCollection(resources.keySet());
   }

   public static void initialize(Cache cache) {
       // Called before the regions are assigned. Every region-backed static field is null until
       // the setup calls below run.
       loadLastValuesThreadPool.allowCoreThreadTimeOut(true);
      // Initialize all the regions
       setupResourceCacheRegion(cache);

       setupDTObjectsCacheRegion(cache);
       setupResourceRelationshipCacheRegion(cache);
       setupSystemAttributeKeyIdRegion(cache);
       setupSystemAttributeIdsRegion(cache);

       // Called after all region setups.
       HealthAttributes.initializeAttributeKeyIds();
   }

   public static void createPolicyCache(Cache cache, IPolicyCacheUpdateNotifier policyCacheUpdateNotifier) {
       // Built from the controller's data service container. policyService is derived from it, so
       // getPolicyService and the policy element lookups need this to run first.
       policyCache = new PolicyCache(ControllerMain.controller.getDataServiceContainer().getGlobalPersistenceBean(),
               ControllerMain.controller.getDataServiceContainer().getUserDataService(),
               ControllerMain.controller.getDataServiceContainer().getDescribeDataService(),
               policyCacheUpdateNotifier, cache);
       policyService = policyCache.getPolicyCacheService();
   }

   public static PolicyCache getPolicyCache() {
       return policyCache;
   }

   public static IPolicyService getPolicyService() {
       return policyService;
   }

   // need to be called right after cache loading to setup some static states
   public static void initializePolicyAttributePackageService() {
       // Needs the cache-loading step to be complete, as the comment above states.
       policyAttributePackageService.initialize();
   }

   public static PolicyAttributePackageService getPolicyAttributePackageService() {
       return policyAttributePackageService;
   }

   public static void setupResourceCacheRegion(Cache cache) {
       // Geode's getRegion returns null for an unknown name. The assert catches that only when
       // assertions are enabled; otherwise later calls fail on the null field.
       resources = cache.getRegion("ANALYTICS_RESOURCE_CACHE_REGION");
       assert (resources != null);
   }

   public static void setupDTObjectsCacheRegion(Cache cache) {
       dtObjectsCache = cache.getRegion("ANALYTICS_DT_OBJECTS_CACHE_REGION");
       assert (dtObjectsCache != null);
   }

   public static void setupResourceRelationshipCacheRegion(Cache cache) {
       // Setup the resource relationship region
       Region<UUID, RelationshipCache.ResourceRelationshipInfo> relationshipRegion = cache.getRegion("ANALYTICS_RESOURCE_RELATIONSHP_REGION");
       assert (relationshipRegion != null);
       // Wraps the relationship region. stop and removeResourceCache reach the region only through
       // this wrapper.
       relationshipCache = new RelationshipCache(relationshipRegion);
   }

   public static void setupSystemAttributeKeyIdRegion(Cache cache) {
       // Setup the system attribute key id region
       sysAttributesKeyIdCache = cache.getRegion("SYS_ATTRIBUTES_KEY_ID_REGION");
       assert (sysAttributesKeyIdCache != null);
   }

   public static void setupSystemAttributeIdsRegion(Cache gfCache) {
       // A GemFireSet backed by the named region, created from the Geode cache rather than looked
       // up by region.
       sysAttributesIds = new GemFireSet<Integer>(gfCache, "SYSTEM_ATTRIBUTE_KEY_REGION");
   }

   public static ResourceKindKey getResourceKindKeyReference(ResourceKindKey resourceKindKey) {
       return resourceKindKeyCache.getResourceKindKeyReference(resourceKindKey);
   }

   /**
    * Interns ResourceKindKey instances, so that equal keys share the first instance that was
    * registered. Equality is decided by the sorted map's ordering.
    */
   private static class ResourceKindKeyCache {
       /**
        * Sorted concurrent map keyed by the key itself. Equality is whatever compareTo says, so
        * ResourceKindKey has to be comparable.
        */
       private final Map<ResourceKindKey, ResourceKindKey> references = new ConcurrentSkipListMap<ResourceKindKey, ResourceKindKey>();

       public ResourceKindKeyCache() {

       }

       public ResourceKindKey getResourceKindKeyReference(ResourceKindKey resourceKindKey) {
           // The fast path reads without locking. The repeat lookup under the monitor makes racing
           // threads agree on the first instance put.
           ResourceKindKey result = references.get(resourceKindKey);
           if (result == null) {
               synchronized (references) {
                   result = references.get(resourceKindKey);
                   if (result == null) {
                       result = resourceKindKey;
                       references.put(result, result);
                   }
               }
           }
           return result;
       }
   }


   public static void loadPolicyCache() {
       // Delegates to the policy cache created by createPolicyCache; calling it before that fails
       // on the null field.
       policyCache.loadPolicyCache();
   }

   public static synchronized void computeEffectivePolicy(Map<UUID, GroupPolicyInfo> groupPolicyInfos) {
       logger.info("In computeEffectivePolicy, groupPolicyInfoSet count="+groupPolicyInfos.size());
     }

   /**
    * Reads the id first. Only a miss, or a lookup error, which also gives null, goes on to create
    * the key.
    */
   public static Integer getOrCreateAttributeKeyId(MetricKey metricKey) {
       Integer attrKeyId = getAttributeIdByName(metricKey);
       if (attrKeyId == null) {
           attrKeyId = createAttributeKey(metricKey);
       }
       return attrKeyId;
   }



   /**
    * Bulk create or get (if exists) attribute keys
    *
    * @param metricKeys
    * @return
    */
   public static Map<MetricKey, Integer> getOrCreateAttributeKeyIds(Set<MetricKey> metricKeys) {
       // Bulk version of getOrCreateAttributeKeyId, done entirely by the metric key data service.
       IMetricKeyDataService metricKeyDataService = AnalyticsMain.analytics.getDataServiceContainer().getMetricKeyDataService();
       return metricKeyDataService.getOrCreateMetricKeyIds(metricKeys);
   }

   /**
    * Get the integer id of the attribute
    * @param metricKey - - metric object to be matched
    * @return
    */
   public static Integer getAttributeIdByName(MetricKey metricKey) {
       IMetricKeyDataService metricKeyDataService = AnalyticsMain.analytics.getDataServiceContainer().getMetricKeyDataService();

       Integer attributeKeyId = null;
       try {
           // Any service exception is logged and turned into null, the same result as an unknown
           // key.
           attributeKeyId = metricKeyDataService.getMetricIdByKey(metricKey);
       } catch (Exception e) {
           logger.error(e.getMessage(), e);
       }

       return attributeKeyId;
   }

   public static MetricKey getAttributeKeyById(Integer attrKeyId) {
       IMetricKeyDataService metricKeyDataService = AnalyticsMain.analytics.getDataServiceContainer().getMetricKeyDataService();
       MetricKey mk = null;

       try {
           // Exceptions are logged and give null.
           mk = metricKeyDataService.getMetricKeyById(attrKeyId);
       } catch (Exception e) {
           logger.error(e.getMessage(), e);
       }

       return mk;
   }

   /**
    * Create an attribute key. This method is made synchronized because we could be called in
    * scenarios when there could be multiple threads that are calling this method at the same time
    * for the same metric object.
    */
   public synchronized static Integer createAttributeKey(MetricKey metricKey) {
       IMetricKeyDataService metricKeyDataService = AnalyticsMain.analytics.getDataServiceContainer().getMetricKeyDataService();
       Integer attrKeyId = null;

       try {
           // double check if we have created it already
           attrKeyId = metricKeyDataService.getMetricIdByKey(metricKey);
           // The repeat lookup happens while the class monitor is held, so two threads racing for
           // one new key create it only once within this process.
           if (attrKeyId == null) {
             attrKeyId = metricKeyDataService.createMetricKey(metricKey);
           }
       } catch (Exception e) {
           // A failure is logged and null is returned; the caller gets no exception.
           logger.error("Failed to store attribute key id into the database", e);
       }
       return attrKeyId;
   }

   /**
    * Get a list of MetricKeys corrsponding to the provided attribute
    *
    * @param attrKey
    * @return
    */
   public static Set<MetricKey> getMetricKeysByAttribute(AttributeKey attrKey) {
       IMetricKeyDataService metricKeyDataService = AnalyticsMain.analytics.getDataServiceContainer().getMetricKeyDataService();
       Set<MetricKey> metricKeys = null;

       try {
           // Exceptions are logged and null is returned.
           metricKeys = metricKeyDataService.getInstanceMetricsFromAttribute(attrKey);
       } catch (Exception e) {
           logger.error(e.getMessage(), e);
       }

       return metricKeys;
   }

   /**
    * Bind metric keys to resources
    *
    * @param mapRequestParam
    */
   public static void bindMetricsToResources(Map<Integer, Map<MetricKey, Boolean>> mapRequestParam) {
       metricToResourceBinder.bindMetrics(mapRequestParam);
   }

   /**
    * Makes stop run its body only once.
    */
   private static final AtomicBoolean stopped= new AtomicBoolean(false);
   /**
    * Gracefully stop all threads as fast as it can. So we need to initiate stop
    * in all whatever thread may be started.
    */
   public static void stop() {
       // getAndSet lets only the first caller through; every later call returns at once. Each
       // component is checked for null because initialisation may not have created it.
       if (!stopped.getAndSet(true)) {
           if (resourceLoader != null) {
               resourceLoader.stop();
           }
           if (relationshipCache != null) {
               relationshipCache.stop();
           }

           if (policyCache != null) {
               policyCache.stop();
           }

           if (policyManager != null) {
               policyManager.stop();
           }


       }
   }


    public static void handleCustomGroupPolicyChanges(Set<UUID> groupChildren) {
        logger.info("Received Custom Group Member chane notification to find Effective policy");
        // Recomputation is triggered only when there is at least one group member and the
        // effective policy manager exists.
        if (groupChildren != null && !groupChildren.isEmpty() && policyManager != null) {
            policyManager.triggerEffectivePolicyComputation(false);
        }
    }


    public static UUID getDefaultPolicyId() {
        // Cached lazily from the policy service. A null result is not remembered, so every call
        // retries until an id is found or setDefaultPolicyId sets one.
        if (defaultPolicyId == null && policyService != null) {
            defaultPolicyId  = policyService.getDefaultPolicyId();
        }
        if (defaultPolicyId == null) {
            logger.debug("Default policy id is null");
        }
        return defaultPolicyId;
    }

    public static void setDefaultPolicyId(UUID newDefaultPolicyId) {
        defaultPolicyId = newDefaultPolicyId;
    }

    /**
     * Elements missing from the policy cache are filled with hard-coded default values.
     *
     * @param policyId
     * @param resourceKindKey
     * @param policyElementTypes
     * @param unCommittedLocalChange
     * @return policyId -> resourceKind -> [policyElemet -> PolicyElementBase]
     */
    public static Policy getPolicyElements(UUID policyId,
                                           ResourceKindKey resourceKindKey,
                                           Set<PolicyElementType> policyElementTypes,
                                           Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange) {
        Set<PolicyElementType> hardCodedSet;
        if (policyElementTypes != null) {
            // The requested set is copied, so the caller's set is never changed. A null request
            // becomes an empty set, and then the cache result is returned as it is.
            hardCodedSet = new HashSet<>(policyElementTypes);
        } else {
            hardCodedSet = new HashSet<>();
        }

        // get policy elements from cache
        Policy resultFromPolicyCache = policyService.getPolicyElements(policyId, resourceKindKey, hardCodedSet, unCommittedLocalChange);

        // keep only the requested elements that the cache did not return
        for (Iterator<PolicyElementType> iter = hardCodedSet.iterator(); iter.hasNext();) {
            PolicyElementType policyElementType =  iter.next();
            // Types the cache already answered are removed. The rest need hard-coded defaults. The
            // cache result is expected to contain a settings map for this resource kind.
            if (resultFromPolicyCache.getSettings().get(resourceKindKey).containsKey(policyElementType)) {
                iter.remove();
            }
        }

        // all requested elements were found in the cache
        if (hardCodedSet.isEmpty()) {
            // Everything came from the cache.
            return resultFromPolicyCache;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Policy cache does not contain policy elements '" + hardCodedSet + "' for resource kind key " + resourceKindKey + ", use hardcoded default policy values.");
        }
        // Defaults are built only for the missing types. For example, with {A, B} requested and
        // only A cached, a default is made for B alone.
        Policy hardCodedPolicy = PolicyUtils.getPolicyElementDefaultValues(resourceKindKey, hardCodedSet,AnalyticsMain.analytics);

        // update the cache result with the hard coded results
        resultFromPolicyCache.getSettings().get(resourceKindKey).putAll(hardCodedPolicy.getSettings().get(resourceKindKey));
        // Before returning, the cache result's map for this resource kind has been merged with the
        // defaults, so the returned policy holds both.
        return resultFromPolicyCache;
    }

    public static Policy getPolicyElementDefaultValue(ResourceKindKey resourceKindKey, PolicyElementType policyElementType) {
        // The base policy is tried first. No policy service, no base policy id, or a base policy
        // without this element falls through to the hard-coded default below.
        if (policyService != null) {
            // get the base policy id
            UUID basePolicyId = policyService.getBasePolicyId();

            if (basePolicyId != null) {
                // get the values from base policy
                 Policy resultFromBasePolicy = policyService.getPolicyElements(basePolicyId, resourceKindKey, Collections.singleton(policyElementType));
                 if (resultFromBasePolicy != null && resultFromBasePolicy.getSettings().get(resourceKindKey).containsKey(policyElementType)) {
                      return resultFromBasePolicy;
                 }
            }
        }
        // maybe the policy id is not properly initialized or the policy service is not running
        // get fall back to hard coded default
        return PolicyUtils.getPolicyElementDefaultValue(resourceKindKey, policyElementType, AnalyticsMain.analytics);
    }

    public static Policy getPolicyElementDefaultValues(ResourceKindKey resourceKindKey, Set<PolicyElementType> policyElementTypes) {
        Policy resultFromBasePolicy = null;
        // Tracks which requested types still need hard-coded values after the base policy is
        // consulted.
        Set<PolicyElementType> hardCodedSet = new HashSet<>(policyElementTypes);
        if (policyService != null) {
            // get the base policy id
            UUID basePolicyId = policyService.getBasePolicyId();
            if (basePolicyId != null) {
                // get the values from base policy
                resultFromBasePolicy = policyService.getPolicyElements(basePolicyId, resourceKindKey, policyElementTypes);

                if (resultFromBasePolicy != null) {
                    for (PolicyElementType policyElementType : policyElementTypes) {
                        // Types the base policy provides are dropped from the hard-coded set.
                        if (resultFromBasePolicy.getSettings().get(resourceKindKey).containsKey(policyElementType)){
                            hardCodedSet.remove(policyElementType);
                        }
                    }
                }
            }
        }

        // There are three outcomes. The base policy alone when it covers every type; the base
        // policy merged with defaults for the rest; or only defaults when no base policy was
        // found.
        if (resultFromBasePolicy != null && hardCodedSet.isEmpty()) {
            // entries from base policy
            return resultFromBasePolicy;
        } else {
             // maybe the policy id is not properly initialized or the policy service is not running get fall back to hard coded default
            Policy hardCodedPolicy = PolicyUtils.getPolicyElementDefaultValues(resourceKindKey, hardCodedSet, AnalyticsMain.analytics);
            if (resultFromBasePolicy != null) {
                // some entries from base policy and some hard coded.
                resultFromBasePolicy.getSettings().get(resourceKindKey).putAll(hardCodedPolicy.getSettings().get(resourceKindKey));
                return resultFromBasePolicy;
            } else {
                // only some hard coded entries.
                return hardCodedPolicy;
            }
        }
    }

    public static Map<String, ComputedMetricExpressions> getCustomGroupMetrics(Set<String> adapterKinds) {
        // Delegates to the describe data service for the given adapter kinds.
        IAdapterKindDescribeDataService describeDataService = AnalyticsMain.analytics.getDataServiceContainer().getDescribeDataService();
        Map<String,ComputedMetricExpressions>customGroupMetrics= describeDataService.getCustomGroupMetrics(adapterKinds);
        return customGroupMetrics;
    }

    public static UUID getEffectivePolicyId(UUID resourceUuid) {
        // The UUID is mapped to the integer id through cached resource data; no match gives null
        // with an error log.
        Integer intId = getIntegerIdFromUUId(resourceUuid);

        if (intId == null) {
          logger.error("Failed to get resource's integer id by uuid: " + resourceUuid);
          return null;
        }

        EffectivePolicyManager effPolicyManager = getEffectivePolicyManager();

        if (effPolicyManager == null) {
            logger.error("Effective policy manager is null. Failed to get effective policy id for resource uuid: " + resourceUuid);
            return null;
        }

        // A resource with no assignment falls back to the default policy id. An assignment with a
        // null policy id is logged and that null is returned.
        ResourcePolicyAssignment policyResCache = effPolicyManager.getResoucePolicyAssignment(intId);
        if (policyResCache != null) {
            UUID policyId = policyResCache.getPolicyId();
            if (policyId == null) {
                logger.error("Resource uuid: " +  resourceUuid + " is assigned to policy with null id");
            }
            return policyId;
        } else {
            // resource is not in the cache return the default policy Id
            return getDefaultPolicyId();
        }
    }

    public static UUID getEffectivePolicyIdByResourceIntegerId(Integer intId) {

        // A null id returns null without logging.
        if(intId == null) {
            return null;
        }

        EffectivePolicyManager effPolicyManager = getEffectivePolicyManager();

        if (effPolicyManager == null) {
            logger.error("Effective policy manager is null. Failed to get effective policy id for resource: " + intId);
            return null;
        }

        ResourcePolicyAssignment policyResCache = effPolicyManager.getResoucePolicyAssignment(intId);
        if (policyResCache != null) {
            UUID policyId = policyResCache.getPolicyId();
            if (policyId == null) {
                logger.error("Resource : " +  intId + " is assigned to policy with null id");
            }
            return policyId;
        } else {
            // resource is not in the cache return the default policy Id
            return getDefaultPolicyId();
        }
    }

    public static Map<UUID, UUID> getEffectivePolicyIds(Set<UUID> resourceIds) {
        // Expects the effective policy manager to exist; unlike the single-resource lookups, there
        // is no null check.
        IResourceDataCachingService cachingService = AnalyticsEngine.getResourceDataCachingService();

        EffectivePolicyManager effectivePolicyManager = getEffectivePolicyManager();
        UUID defaultPolicyId = getDefaultPolicyId();

        Map<UUID, UUID> resourceIdToPolicyIdMap = new HashMap<UUID, UUID>();
        for (UUID resourceUuid : resourceIds) {
            CachedResourceData crData = getCachedResourceData(cachingService, resourceUuid);
            // Resources with no cached data are logged and left out of the result rather than
            // mapped to null.
            if (crData == null) {
                logger.info("Cached resource data not found, resource id=" + resourceUuid);
                continue;
            }
            Integer intId = crData.getIntId();
            ResourcePolicyAssignment resourcePolicyAssignment = effectivePolicyManager.getResoucePolicyAssignment(intId);
            if (resourcePolicyAssignment != null) {
                UUID policyId = resourcePolicyAssignment.getPolicyId();
                resourceIdToPolicyIdMap.put(resourceUuid, policyId);
            } else {
                // Unassigned resources get the default policy id, read once before the loop; it
                // may itself be null.
                resourceIdToPolicyIdMap.put(resourceUuid, defaultPolicyId);
            }
        }

        return resourceIdToPolicyIdMap;
    }

    public static Map<Integer, UUID> getEffectivePolicyByIntIds(Set<Integer> resourceIds) {

        EffectivePolicyManager effectivePolicyManager = getEffectivePolicyManager();
        UUID defaultPolicyId = getDefaultPolicyId();

        Map<Integer, UUID> resourceIdToPolicyIdMap = new HashMap<Integer, UUID>();
        for (Integer resourceId : resourceIds) {
            // Same rules as getEffectivePolicyIds but keyed by integer id, so no UUID conversion
            // is needed and no resource is skipped.
            ResourcePolicyAssignment resourcePolicyAssignment = effectivePolicyManager.getResoucePolicyAssignment(resourceId);
            if (resourcePolicyAssignment != null) {
                UUID policyId = resourcePolicyAssignment.getPolicyId();
                resourceIdToPolicyIdMap.put(resourceId, policyId);
            } else {
                resourceIdToPolicyIdMap.put(resourceId, defaultPolicyId);
            }
        }

        return resourceIdToPolicyIdMap;
    }

    public static Integer getIntegerIdFromUUId(UUID resourceUuid) {
        IResourceDataCachingService cachingService = AnalyticsEngine.getResourceDataCachingService();
        // Null when the caching service has no data for the UUID.
        CachedResourceData crData = getCachedResourceData(cachingService, resourceUuid);
        if (crData != null) {
            return crData.getIntId();
        } else {
            return null;
        }
    }

    public static UUID getUuidFromInteger(Integer resourceIntId) {
        IResourceDataCachingService cachingService = AnalyticsEngine.getResourceDataCachingService();
        XDBDocumentID xDoc = cachingService.getIdByIntegerId(resourceIntId);
        if (xDoc != null) {
            // The UUID is parsed from the XDB document id's UUID string. An unmapped integer id
            // gives null.
            return UUID.fromString(xDoc.getUUID());
        } else {
            return null;
        }
    }

    public static void createEffecitvePolicyManger(Cache cache) {
        // Only the first call creates the manager; later calls keep the existing one.
        if (policyManager == null) {
            policyManager = new EffectivePolicyManager(cache);
        }
    }

    public static EffectivePolicyManager getEffectivePolicyManager() {
        return policyManager;
    }

    public static void initPolicyAssignmentCache() {
        // Does nothing when the manager has not been created.
        if (policyManager != null) {
            policyManager.init();
        }
    }

    public static IResourceDataCachingService getResourceDataCachingService() {
        return ControllerMain.controller.getDataServiceContainer().getLocalResourceDataCachingService();
    }

    public static CachedResourceData getCachedResourceData(IResourceDataCachingService localCaching, UUID resourceUuid) {
        // Looks up in the local caching service's resource cache; the second argument is passed as
        // true.
        return localCaching.getResourceCache().getCachedResourceData(resourceUuid, true);
    }

    public static Set<UUID> getPolicyAssociatedResources(UUID policyId) {
        // Needs createEffecitvePolicyManger to have run first; the manager is not checked for
        // null.
        return getEffectivePolicyManager().getPolicyAssociatedResources(policyId);
    }

    /**
     * Returns a map containing attribute name and latest value for a given resource id
     * Returns empty map if the resourceId doesn't match any existing resource id
     * @param resourceId
     * @return
     */
    public static Map<String, Double> getAttributeValueMap(Integer resourceId) {
        // A null id or an unknown resource gives an empty map, never null.
        Map<String, Double> attrValMap = new HashMap<String, Double>();
        if(null!=resourceId) {
            // Reads the region directly instead of going through getLocalResourceCache, so it is
            // not limited to this slice's local primary view.
            ResourceCache rc = resources.get(resourceId);
            if(null!=rc) {
                for(AttributeCache atc : rc.getAttributeCache()) {
                    // Keyed by metric name; when two attributes share a name, the later one wins.
                    // A missing last value is stored as a null entry.
                    attrValMap.put(atc.getMetric(),atc.getLastValue());
                }
            }
        }
        return attrValMap;
    }

}
