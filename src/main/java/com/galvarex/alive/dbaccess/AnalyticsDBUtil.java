/*
 * Builds the analytics engine's in-memory resource caches from data that an
 * AnalyticsFastLoaderCache bulk-loads first, fanning the per-resource work out to thread pools of
 * work items. loadResourceCachesT creates one LoadResourceCacheWorkItem per resource, and each
 * item calls preloadResourceCache and then registers the result with AnalyticsEngine.
 * loadResourcePropertyCachesT and loadResourceAttributeCachesT go through loadResourceMetrics
 * instead, which adds property or attribute caches to resources the engine already holds. Every
 * work item of a run shares one HistoricRunnerCounter: scheduling raises it and unscheduling
 * lowers it. The loaders use it to throttle submission and to wait until all items finish.
 * loadAttributeCachesT builds attribute caches straight from the data services rather than from a
 * loader cache.
 */
package com.galvarex.alive.dbaccess;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceStatus;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.Symptom;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.alive.common.util.ThreadPool;
import com.galvarex.alive.common.util.WorkItem;
import com.galvarex.alive.dbaccess.loaderdata.LoaderAlertMapData;
import com.galvarex.alive.dbaccess.loaderdata.LoaderMetricData;
import com.galvarex.alive.dbaccess.loaderdata.LoaderPropertyData;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.HistoricRunnerCounter;
import com.galvarex.analytics.capacity.CapacityMetricCacheUtil;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.AttributeCacheParam;
import com.galvarex.analytics.dataobject.ComputedMetricDef;
import com.galvarex.analytics.dataobject.NumericPropertyCache;
import com.galvarex.analytics.dataobject.PropertyCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.dataobject.ResourceCacheParam;
import com.galvarex.analytics.dataobject.StringPropertyCache;
import com.galvarex.analytics.vm.BadgeAttributeCache;
import com.galvarex.analytics.vm.BadgeResourceCache;
import com.galvarex.analytics.vm.ClusterResourceCache;
import com.galvarex.analytics.vm.GroupResourceCache;
import com.galvarex.analytics.vm.PlacementContainerResourceCache;
import com.galvarex.analytics.vm.VMResourceCache;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionInfo;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.controller.retriever.ResourceKindAttributeRetriever;
import com.vmware.vcops.platform.api.PlatformInterface;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.result.ResourceAttributeLastValueResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.ResourcePropertiesResult;
import com.vmware.vcops.platform.api.statistics.analytics.LoadCacheStatistics;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.RollUpType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.geode.distributed.DistributedSystem;
import org.apache.log4j.Logger;

public class AnalyticsDBUtil {
	private static final Logger logger = Logger.getLogger(AnalyticsDBUtil.class);

	/**
	 * Carries the loading of one resource on a pool thread. The shared counter, the loader cache
	 * and the reloading flag are fixed at construction. isSucceeded starts false and becomes true
	 * only when the engine accepts the built cache, so any item that never runs or fails counts as
	 * failed.
	 */
	public static class LoadResourceCacheWorkItem extends WorkItem {
		protected final AnalyticsFastLoaderCache cache;
		protected final AnalyticsFastLoaderCache.ResourceInfo resource;
		/**
		 * One counter instance is shared by every work item of a load run; the loader loops read
		 * it as the number of items still outstanding.
		 */
		protected final HistoricRunnerCounter count;
		/**
		 * When true, run clears the engine's reloading mark for the resource in its finally block,
		 * whatever the outcome.
		 */
		protected final boolean resourceIsReloading;

		/** After the instance is run, keep whether it succeeded or not. To be used only in the caller thread after {@link #run()} finishes. */
		private boolean isSucceeded;

		public LoadResourceCacheWorkItem(AnalyticsFastLoaderCache cache, AnalyticsFastLoaderCache.ResourceInfo resource, HistoricRunnerCounter counter, boolean resourceIsReloading) {
			this.cache = cache;
			this.resource = resource;
			this.count = counter;
			this.resourceIsReloading = resourceIsReloading;
			isSucceeded = false;
		}

		/**
		 * Keeps the shared counter in step with scheduling: +1 when scheduled, -1 when
		 * unscheduled. The waits in loadResourceCachesT and loadResourceMetrics only reach zero if
		 * each scheduled item is later marked unscheduled.
		 */
		@Override
		public synchronized void setScheduled(boolean scheduled) {
			if (scheduled) {
				this.count.incCounter();
			} else {
				this.count.decCounter();
			}
			super.setScheduled(scheduled);
		}

		/**
		 * Builds the resource cache from the loader cache and hands it to the engine. A null from
		 * preloadResourceCache means loading failed, and isSucceeded then stays false. The finally
		 * block runs on every path, including exceptions, so the reloading mark and the thread's
		 * sockets are always released.
		 */
		@Override
		public void run() {
			ResourceCache result = null;
			Integer resourceId = this.resource.cachedData.getIntId();
			try {
				// The configuration flag chooses the Geode socket policy for this pool thread; the
				// policy holds for the thread until releaseThreadsSockets below.
				if (AnalyticsMain.analytics.getAnalyticsConfiguration().isEnableSocketSharingForCacheLoaders()) {
					DistributedSystem.setThreadsSocketPolicy(true);
				} else {
					DistributedSystem.setThreadsSocketPolicy(false);
				}

				result = preloadResourceCache(cache, resource);
				if (result != null) {
					// The engine's return value decides success, so a built cache that the engine
					// refuses is still reported as failed.
					isSucceeded = AnalyticsEngine.addResourceCache(resourceId, result, resourceIsReloading);
				}
			} finally {
				if (resourceIsReloading) {
					AnalyticsEngine.setResourceReloading(resourceId, false);
				}
				// Pairs with setThreadsSocketPolicy above, because pool threads are reused for
				// later items.
				DistributedSystem.releaseThreadsSockets();
			}
		}

		public boolean isSucceeded() {
			return isSucceeded;
		}
	}

	/**
	 * Adds attribute caches to a resource that already has a cache in the engine. It passes a null
	 * ResourceInfo to the parent, so the inherited resource field must not be read. Only
	 * loadResourceMetrics creates it, and that path never inspects isSucceeded, which stays false
	 * here.
	 */
	public static class LoadResourceAttributeCacheWorkItem extends LoadResourceCacheWorkItem {
		final ResourceCache resourceCache;

		public LoadResourceAttributeCacheWorkItem(AnalyticsFastLoaderCache cache, ResourceCache resourceCache, HistoricRunnerCounter counter) {
			super(cache, null, counter, false);
			this.resourceCache = resourceCache;
			assert resourceCache != null;
		}

		/**
		 * Always uses the non-shared socket policy, whatever the configuration says. Unlike the
		 * parent, it clears the reloading mark unconditionally. The count of newly created
		 * attribute caches is added to the engine's attribute total.
		 */
		@Override
		public void run() {
			try {
				DistributedSystem.setThreadsSocketPolicy(false);
				int loadedAttributesCount = preloadResourceAttributeCaches(cache, resourceCache);
				AnalyticsEngine.incrementNumberOfAttributes(loadedAttributesCount);
			} finally {
				assert resourceCache != null;
				AnalyticsEngine.setResourceReloading(resourceCache.getResourceId(), false);
				DistributedSystem.releaseThreadsSockets();
			}
		}
	}
	

	/**
	 * Adds property caches to a resource that already has a cache in the engine. Like the
	 * attribute variant, its inherited resource is null and only loadResourceMetrics uses it.
	 */
	public static class LoadResourcePropertyCacheWorkItem extends LoadResourceCacheWorkItem {
		final ResourceCache resourceCache;

		public LoadResourcePropertyCacheWorkItem(AnalyticsFastLoaderCache cache, ResourceCache resourceCache, HistoricRunnerCounter counter) {
			super(cache, null, counter, false);
			assert resourceCache != null;
			this.resourceCache = resourceCache;
		}

		@Override
		public void run() {
			try {
				DistributedSystem.setThreadsSocketPolicy(false);
				// The count is the growth in property caches, yet it is added through
				// incrementNumberOfAttributes, so properties and attributes share one engine
				// total.
				int loadedAttributesCount = preloadResourcePropertyCaches(cache, resourceCache);
				AnalyticsEngine.incrementNumberOfAttributes(loadedAttributesCount);
			} finally {
				assert resourceCache != null;
				AnalyticsEngine.setResourceReloading(resourceCache.getResourceId(), false);
				DistributedSystem.releaseThreadsSockets();
			}
		}
	}

	/**
	 * 
	 * @param resourceIds
	 * @param allStates
	 * @param dtObjectsCache
	 * @return the ids of the resources whose cache failed to load; all given ids if loading failed as a whole
	 */
	public static Set<Integer> loadResourceCachesT(Set<Integer> resourceIds, boolean allStates, Map<Integer, Collection<DTObject>> dtObjectsCache) {
		// Convenience form: it marks resources as reloading, collects no statistics and passes no
		// available-metrics map to the loader cache.
		return loadResourceCachesT(resourceIds, allStates, dtObjectsCache, true, null, null);
	}
	/**
	 * Loads the loader cache for all ids, queues one work item per resource, waits for the pool to
	 * drain and then gathers failures from the items. Resources skipped by the resource limit go
	 * to the engine's not-loaded list rather than the returned set. Any exception outside the
	 * per-resource loop returns the full input set. The finally block fills statistics on every
	 * path.
	 */
	public static Set<Integer> loadResourceCachesT(Set<Integer> resourceIds, boolean allStates, Map<Integer, Collection<DTObject>> dtObjectsCache, boolean resourceIsReloading, LoadCacheStatistics statistics, Map<Integer, ResourceMetricsResult.ResourceMetrics> resourceAvailableMetrics) {
		PlatformTracer tracer = new PlatformTracer("AnalyticsDBUtil.loadResourceCachesT");
		assert resourceIds != null;

		Set<Integer> failedLoadResources = new HashSet<>();

		try {
			PlatformTracer tracer1 = new PlatformTracer("AnalyticsFastLoaderCache.loadCache");
			// The loader cache is fully loaded here, before any work item starts; every item later
			// reads from this one instance concurrently.
			final AnalyticsFastLoaderCache cache = new AnalyticsFastLoaderCache(resourceIds, allStates, dtObjectsCache, resourceAvailableMetrics);
			cache.loadCache();
			tracer.add(tracer1.end());

			Collection<AnalyticsFastLoaderCache.ResourceInfo> resourceList = cache.getAllResources();

			HistoricRunnerCounter counter = new HistoricRunnerCounter();
			int cnt = 0;
			int total = resourceList.size();
			if (total > 0) {
				PlatformTracer tracer2 = new PlatformTracer("Cache Loader threads");
				AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();
				// The pool size is the smaller of the resource count and the configured thread
				// count: 5 resources with 16 configured threads gives 5 threads, and 40 resources
				// gives 16.
				ThreadPool loadPool = new ThreadPool(total > config
						.getNumberOfCacheLoaderThreads() ? config
						.getNumberOfCacheLoaderThreads() : total, "Cache Loader");
				long lastTime = System.currentTimeMillis();
				List<LoadResourceCacheWorkItem> workItems = new ArrayList<>();

				List<Integer> loadedResources = new ArrayList<>(resourceList.size());
				List<Integer> notLoadedResources = new ArrayList<>(resourceList.size());

				for (AnalyticsFastLoaderCache.ResourceInfo resource : resourceList) {
					// Null entries are neither queued nor reported as failed or skipped.
					if (resource == null) {
						continue;
					}
					Integer resourceId = resource.cachedData.getIntId();
					assert resourceIds.contains(resourceId);
					// If the resource has to be skipped because of the limit
					// being reached
					if (AnalyticsEngine.isResourceLimitReached() && !"vCenter Operations Adapter".equalsIgnoreCase(resource.cachedData.getAdapterKind())) {
						// The limit applies to every adapter kind except the one named in the
						// literal, which is compared case-insensitively. Skipped ids are handed to
						// the engine in one batch after the loop.
						notLoadedResources.add(resourceId);
						continue;
					}
					// Logs progress at most once every 5 seconds, and only on every 500th queued
					// resource. cnt++ tests the old value, so the message shows 1, 501, 1001 and
					// so on. The number counts resources queued so far, not resources finished.
					if (cnt++ % 500 == 0
							&& lastTime + 5000 < System.currentTimeMillis()) {
						logger.log(CustomLogLevel.information, cnt + " of "
								+ total + " resources complete");
						lastTime = System.currentTimeMillis();
					}
					try {
						if (logger.isDebugEnabled()) {
							logger.debug("Work Created for resource " + resourceId);
						}
						loadedResources.add(resourceId);
						LoadResourceCacheWorkItem work = new LoadResourceCacheWorkItem(
								cache, resource, counter, resourceIsReloading
						);
						// The item is recorded before it is submitted, so an item whose submission
						// throws still appears in workItems and is reported as failed later, since
						// isSucceeded is false.
						workItems.add(work);
						loadPool.addWork(work);
						// throttle while too many work items are pending
						if (counter.getCounter() > 1000) {
							// Throttles with a gap between the two limits: once more than 1000
							// items are outstanding, queuing stops, and the thread sleeps in
							// 1-second steps until 100 or fewer remain. For example, 1001
							// outstanding blocks until the count falls to 100. A status line is
							// logged every fifth sleep.
							int waitcounter = 0;
							logger.info("Slowing down cache load..."
									+ counter.getCounter());
							while (counter.getCounter() > 100) {
								Thread.sleep(1000);
								waitcounter++;
								if (waitcounter % 5 == 0) {
									logger.info("Slowing down cache load..."
											+ counter.getCounter());
								}
							}
						}
					} catch (Exception e) {
						// A failure for one resource, including an interrupt during the throttle
						// sleep, is logged, and the loop continues with the next resource.
						logger.error(e.getMessage(), e);
					}
				}
				AnalyticsEngine.addNotLoadedResourceId(notLoadedResources);
				logger.info("Done Preloading Resource Cache");
				// Polls once per second until every scheduled item has been unscheduled; only
				// after that are the items' isSucceeded values read.
				while (counter.getCounter() > 0) {
					logger.info("Waiting for cache threads to finish..."
							+ counter.getCounter());
					Thread.sleep(1000);
				}
				loadPool.stop();
				tracer.add(tracer2.end());

				// Reads each item's result after the pool has stopped. Only items created in this
				// method are in the list, so each one has a non-null resource.
				for (LoadResourceCacheWorkItem work : workItems) {
					if (!work.isSucceeded) {
						Integer internalId = work.resource.cachedData.getIntId();
						failedLoadResources.add(internalId);
					}
				}

				// report number of preloaded resources
				int preloadedResources = resourceList.size() - failedLoadResources.size();
				// The figure is the list size minus failures, so skipped resources are not
				// subtracted: 10 listed, 2 skipped and 1 failed reports 9.
				logger.log(CustomLogLevel.information, "Preloaded " + preloadedResources + " resources.");
				if (!failedLoadResources.isEmpty()) {
					logger.log(CustomLogLevel.information, "Failed " + failedLoadResources.size() + " resources.");
				}
				if (statistics != null) {
					// Records the number of resources the loader cache returned, not the number
					// that succeeded.
					statistics.loadedResourcesCount = resourceList.size();
				}
			} else {
				logger.info("Nothing to load...");
			}
		} catch (Exception e) {
			logger.error("Error preloading cache", e);
			// A failure in building the loader cache or in the pool itself marks every requested
			// id as failed; the finally block still runs before the return.
			return resourceIds;
		} finally {
			if (statistics != null) {
				// Set on every path, including the error return, so statistics always show the
				// requested count and the ended tracer.
				statistics.resourcesToLoadCount = resourceIds.size();
				statistics.tracer.add(tracer.end());
			}
		}
		return failedLoadResources;
	}

	/**
	 * Loads a property-mode loader cache for the given resources, then adds property caches to
	 * those already held by the engine. The property total is computed only for the log lines.
	 * Errors are logged and not returned, so callers get no failure information.
	 */
	public static void loadResourcePropertyCachesT(Map<Integer, Set<LoaderPropertyData>> resourcesToLoadProperties) {
		try {
			int numberOfProperties = 0;
			for (Set<LoaderPropertyData> props : resourcesToLoadProperties.values()) {
				numberOfProperties += props.size();
			}

			logger.log(CustomLogLevel.information, "Loading property caches for " + resourcesToLoadProperties.size() + " resources with " + numberOfProperties + " properties.");

			// This constructor overload takes the per-resource property map; the attribute path
			// uses a different overload with the map first.
			AnalyticsFastLoaderCache cache = new AnalyticsFastLoaderCache(false, resourcesToLoadProperties);
			cache.loadCache();

			loadResourceMetrics(resourcesToLoadProperties.keySet(), cache, true);

			logger.log(CustomLogLevel.information, "Done loading property caches for " + resourcesToLoadProperties.size() + " resources with " + numberOfProperties + " properties.");
		} catch (Exception e) {
			logger.error("Property cache loading failed: " + e.getMessage(), e);
		}
	}

	/**
	 * The attribute counterpart of loadResourcePropertyCachesT: it sums the attribute ids for
	 * logging, loads the loader cache in attribute mode and runs the same pool logic with
	 * attribute work items. Errors are only logged.
	 */
	public static void loadResourceAttributeCachesT(Map<Integer, Set<Integer>> resourcesToLoadAttributes) {
		try {
			int numberOfAttributes = 0;
			for (Set<Integer> attrs : resourcesToLoadAttributes.values()) {
				numberOfAttributes += attrs.size();
			}

			logger.log(CustomLogLevel.information, "Loading attribute caches for " + resourcesToLoadAttributes.size() + " resources with " + numberOfAttributes + " attributes.");

			AnalyticsFastLoaderCache cache = new AnalyticsFastLoaderCache(resourcesToLoadAttributes, false);
			cache.loadCache();

			loadResourceMetrics(resourcesToLoadAttributes.keySet(), cache, false);

			logger.log(CustomLogLevel.information, "Done loading attribute caches for " + resourcesToLoadAttributes.size() + " resources with " + numberOfAttributes + " attributes.");
		} catch (Exception e) {
			logger.error("Attribute cache loading failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Runs property or attribute work items for resources that already have a cache in the engine,
	 * using the same pool sizing, throttling and drain wait as loadResourceCachesT. Items are not
	 * kept, so individual failures are only logged by the items themselves. Resources with no
	 * engine cache are skipped silently.
	 */
	private static void loadResourceMetrics(Set<Integer> resourceIds, AnalyticsFastLoaderCache cache, boolean isProperty) {
		assert cache != null;

		try {
			HistoricRunnerCounter counter = new HistoricRunnerCounter();
			int cnt = 0;
			int total = resourceIds.size();
			if (total > 0) {
				AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();
				ThreadPool loadPool = new ThreadPool(total > config
						.getNumberOfCacheLoaderThreads() ? config
								.getNumberOfCacheLoaderThreads() : total, "Cache Loader");
				long lastTime = System.currentTimeMillis();

				for (Integer resourceId : resourceIds) {
					ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resourceId);
					// Resources that have not been loaded into the engine have nothing to extend.
					// They are skipped without being counted, although total still includes them.
					if (resourceCache == null) {
						continue;
					}
					if (cnt++ % 500 == 0 && lastTime + 5000 < System.currentTimeMillis()) {
						logger.log(CustomLogLevel.information, cnt + " of " + total + " resources complete");
						lastTime = System.currentTimeMillis();
					}
					try {
						if (logger.isDebugEnabled()) {
							logger.debug("Work Created for resource " + resourceId);
						}

						LoadResourceCacheWorkItem work;
						// isProperty picks the work item type; both read from the same loader
						// cache and update the same shared counter.
						if (isProperty) {
							work = new LoadResourcePropertyCacheWorkItem(cache, resourceCache, counter);
						} else {
							work = new LoadResourceAttributeCacheWorkItem(cache, resourceCache, counter);
						}
						loadPool.addWork(work);

						// Same throttle as in loadResourceCachesT: above 1000 outstanding items,
						// queuing waits until 100 or fewer remain.
						if (counter.getCounter() > 1000) {
							int waitcounter = 0;
							logger.info("Slowing down cache load..." + counter.getCounter());
							while (counter.getCounter() > 100) {
								Thread.sleep(1000);
								waitcounter++;
								if (waitcounter % 5 == 0) {
									logger.info("Slowing down cache load..." + counter.getCounter());
								}
							}
						}
					}
					catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}

				logger.info("Done Preloading Resource Cache");
				// Waits for every queued item to finish before stopping the pool. The final log
				// line reports the size of the input set, including skipped resources.
				while (counter.getCounter() > 0) {
					logger.info("Waiting for cache threads to finish..." + counter.getCounter());
					Thread.sleep(1000);
				}
				loadPool.stop();

				// report number of preloaded resources
				logger.log(CustomLogLevel.information, "Preloaded " + resourceIds.size() + " resources.");
			}
		} catch (Exception e) {
			logger.error("Error preloading cache", e);
		}
	}

	/**
	 * Picks the cache subclass. Group kind types always get GroupResourceCache. For the adapter
	 * kind in the literal, the two datacenter kinds get PlacementContainerResourceCache, the
	 * cluster kind gets ClusterResourceCache and every other kind gets VMResourceCache. Anything
	 * else falls back to BadgeResourceCache.
	 */
	private static ResourceCache createResourceCache(ResourceCacheParam param) {
		ResourceCache resourceCache = null;
		if (CommonConstants.ResourceKindType.GROUP.equals(param.resourceKindType)) {
			resourceCache = new GroupResourceCache(param);
		} else {
		    // Calling equals on the literal means a null adapter kind simply falls through to the
		    // BadgeResourceCache fallback instead of throwing.
		    if ("VMWARE".equals(param.resourceKindKey.adapterKind)) {
		        if ("CustomDatacenter".equals(param.resourceKindKey.resourceKind) || "Datacenter".equals(param.resourceKindKey.resourceKind)) {
		            resourceCache = new PlacementContainerResourceCache(param);
		        } else if ("ClusterComputeResource".equals(param.resourceKindKey.resourceKind)) {
                    resourceCache = new ClusterResourceCache(param);
		        } else {
		            resourceCache = new VMResourceCache(param);
		        }
		    }
		}
		if (resourceCache == null) {
			resourceCache = new BadgeResourceCache(param);
		}
		return resourceCache;
	}

	/**
	 * A metric key that maps to a BadgeMetricEnum gets a BadgeAttributeCache built with that enum;
	 * any other key gets a plain AttributeCache.
	 */
	private static AttributeCache createAttributeCache(AttributeCacheParam param) {
		VMConstants.BadgeMetricEnum badgeMetricEnum = VMConstants.BadgeMetricEnum.fromMetricKey(param.metricKey);
		if (badgeMetricEnum != null) {
			return new BadgeAttributeCache(param, badgeMetricEnum);
		} else {
			return new AttributeCache(param);
		}
	}

	/**
	 * Creates the resource cache and populates it with the metrics, properties,
	 * key attributes, events and DT objects held by the loader cache.
	 * @param cache - The {@link AnalyticsFastLoaderCache} having preloaded data into its collections
	 * @param resource The RI associated with the {@link ResourceCache} object to create.
	 * @return the created resource cache, or null if loading failed
	 */
	public static ResourceCache preloadResourceCache(AnalyticsFastLoaderCache cache, AnalyticsFastLoaderCache.ResourceInfo resource) {
		ResourceCache resourceCache = null;
		try {
			Integer resourceId = resource.cachedData.getIntId();
			UUID resUuid = resource.cachedData.getUuid();
			ResourceKey resourceKey = resource.cachedData.getResourceKey();
			String resourceName = resourceKey.getResourceName();
			if (logger.isDebugEnabled()) {
				logger.debug("loading resource " + resourceId);
			}
			// Falls back to 0 when the loader data has no positive interval.
			Integer monitoringInterval = getMonitoringInterval(resource);
			String adapterKind = resourceKey.getAdapterKind();
			// Only the exact, case-sensitive adapter kind "Container" marks the resource as a
			// container resource.
			boolean containerResource = adapterKind != null && adapterKind.equals("Container");

			// The boolean argument selects the direction: false gives the set stored as parents,
			// true the set stored as children.
			Set<UUID> id_parents = cache.getRelativeResourceUuids(resourceId, false);
			Set<UUID> id_children = cache.getRelativeResourceUuids(resourceId, true);

			Collection<ResourceStatus> adapterInstances = cache.getResourceStatuses(resourceId);

			Collection<ComputedMetricDef> computedMetrics = cache.getComputedMetrics(resourceId);

			Collection<ComputedMetricDef> superMetrics = cache.getSuperMetrics(resUuid, resourceKey);

			// Copied into a new HashSet, so the cache parameter holds its own set of monitored
			// health attribute ids.
			Set<Integer> attrIds = new HashSet<>(cache.getMonitoredHealthAttributes(resUuid, resourceKey));

			CommonConstants.ResourceKindType resKindType = resource.cachedData.getResourceKindType();
			CommonConstants.ResourceKindSubtype resKindSubType = resource.cachedData.getResourceKindSubType();

			ResourceKindKey resourceKindKey = new ResourceKindKey(adapterKind, resourceKey.getResourceKind());

			ResourceCacheParam param = new ResourceCacheParam(resourceId,
					resUuid, resourceName, resourceKindKey, resKindType,
					resKindSubType, monitoringInterval, containerResource,
					adapterInstances, superMetrics, computedMetrics, attrIds);
			// Relationship info is registered in the engine before the cache object exists, so it
			// is in place even if a later step fails.
			AnalyticsEngine.createRelationshipInfo(resUuid, resourceKindKey,
					resKindType, id_parents, id_children);
			resourceCache = createResourceCache(param);

			// Only symptoms whose definition is present in SymptomDefinitionCache are assigned.
			// Unknown ids are dropped here and never reach the property-cache step.
			Collection<String> symptomIds = AlertSymptomAssignmentPartitionedCache
					.getInstance().getSymptomIDs(resourceId);
			if (symptomIds != null && !symptomIds.isEmpty()) {
				for (String symptomId : symptomIds) {
					SymptomDefinitionInfo sympDef = SymptomDefinitionCache
							.getInstance().getSymptomDefinitionInfo(symptomId);
					if (sympDef == null) {
						continue;
					}
					resourceCache.addToSymptomIdsAssigned(symptomId);
				}
			}
			// A null previous cache means this is the first load of the resource. Active alerts
			// and events are seeded only then, so a reload does not add them a second time.
			ResourceCache prevResourceCache = AnalyticsEngine
					.getLocalResourceCache(resourceCache.getResourceId());
			if (prevResourceCache == null) {
				resourceCache.setActiveAlerts(cache);
				// add the events of the resource
				Collection<EventBase> events = cache.getEventsForResource(resourceId);
				if (events != null) {
					for (EventBase event : events) {
						if (event != null) {
							resourceCache.addEvent(event);
						}
					}
				}
			}
			// For each attribute create/get the cache and then set lastValue
			Collection<LoaderMetricData> attributeDataList = cache
					.getAttributeDataList(resourceId);
			// With no loader data for the resource's metrics, no attribute caches are built, but
			// property caches and DT objects are still processed below.
			if (attributeDataList == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Found no metrics for resource " + resourceName);
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Loading attributekeys:" + attributeDataList.size());
				}
				for (LoaderMetricData attributeData : attributeDataList) {
					// Each attribute cache is built against the previous cache, if any, so values
					// held in memory can carry over into the new cache.
					resourceCache.preloadAttributeCache(prevResourceCache,
							attributeData, cache);
				}
				logLoadingAttributes(resourceId, attributeDataList);
			}
			// Runs after symptom assignment because the symptom rules decide which properties are
			// monitored and which property alarms survive.
			createPropertyCaches(resourceCache, cache);

			Collection<DTObject> dtObjects = cache.getDtObjects(resourceId);
			if (dtObjects != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Caching " + dtObjects.size() + " DT objects for resource " + resourceCache.getResourceId());
				}
				// getResource must find the resource, because its DT-enabled flag is passed for
				// each DT object; any exception here makes the method return null.
				AnalyticsFastLoaderCache.ResourceInfo resourceInfo = cache.getResource(resourceId);
				for (DTObject dtObject : dtObjects) {
					// DT objects are cached by attribute key id, so objects that share an id end
					// up under the same key.
					resourceCache.cacheDTObject(Integer.valueOf(dtObject
							.getAttrKeyId()), dtObject, cache, resourceInfo.isDtEnabled());
				}
			}
			
			// The comparison manager also receives the previous cache, null on a first load, so
			// its state can be carried across a reload.
			resourceCache.loadComparisonSymptomAlarmManager(cache,
					prevResourceCache);
			resourceCache.loadEventManager(cache);
			if (logger.isDebugEnabled()) {
				logger.debug("done loading resource " + resourceId);
			}
		}
		catch (Exception e) {
			// Any failure is logged and turned into null, which LoadResourceCacheWorkItem treats
			// as a failed load.
			logger.error("Failed to preload resource cache for resource id - " + resource.cachedData.getIntId(), e);
			return null;
		}
		finally {
			// register the resource for capacity precomputation
			if (resourceCache != null) {
				// Registration for capacity precomputation happens in the finally block and is
				// skipped when no cache object was created.
				CapacityMetricCacheUtil.addResourceToBeCachedForCapacityPrecomputation(resourceCache.getResourceId(), resourceCache.getAttributeCache(), resourceCache.getAdapterKind(),
						resourceCache.getResourceKind());
			}
		}
		return resourceCache;
	}

	/**
	 * Returns the loader data's interval only when it is positive. A null resource, null cached
	 * data, or a value of 0 or -1 all give 0.
	 */
	static int getMonitoringInterval(AnalyticsFastLoaderCache.ResourceInfo resource) {
		if (resource != null && resource.cachedData != null) {
			int monitoringInterval = resource.cachedData.getMonitoringInterval();
			if (monitoringInterval > 0) {
				return monitoringInterval;
			}
		}

		return 0;
	}

	/**
	 * Rebuilds the property caches of a resource when the configuration enables property loading.
	 * Symptom-based properties come from the rules of assigned symptoms, seeded with historical
	 * values. Key-attribute properties and explicitly requested properties go into an LRU-backed
	 * cache. Finally, property alarms not backed by a symptom rule are cancelled. The property
	 * blacklist is cleared on every call.
	 */
	private static void createPropertyCaches(ResourceCache resourceCache, AnalyticsFastLoaderCache cache) {
		int resourceId = resourceCache.getResourceId();
		AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();
		boolean loadProperties = analyticsConfiguration.isLoadPropertyCachesEnabled();

		if (loadProperties) {
			// 1. Collect all resource properties that are monitored by assigned symptoms (symptom based monitoring)
			Set<LoaderPropertyData> symptomBasedPropertyList = new HashSet<>();
			Set<MetricKey> symptomBasedPropMetricKeys = new HashSet<>();
			Set<LoaderPropertyData> keyAttrPropertyList = new HashSet<>();
			//clean up blacklist
			resourceCache.getPropertyCacheMap().clearPropertyBlackList();

			Set<String> symptomIds = resourceCache.getSymptomIdsAssigned();
			//metricKey vs ResourceProperty Map
			Map<MetricKey, ResourceProperty> propertiesFromHis = cache.getResourceProperty(resourceCache.getResourceUuid());
			// Symptom ids come from the resource cache, so this relies on preloadResourceCache
			// assigning them first.
			for (String symptomId : symptomIds) {
				SymptomDefinitionInfo sympDef = SymptomDefinitionCache.getInstance().getSymptomDefinitionInfo(symptomId);
				if (sympDef == null) {
					continue;
				}
				Collection<LoaderPropertyData> props = sympDef.getRuleProperties();
				// No symptom-based properties are collected at all when the loader cache has no
				// historical properties for the resource's UUID, even if rules exist.
				if (propertiesFromHis != null && !props.isEmpty()) {
					for (LoaderPropertyData prop : props) {
						// The last value is set on a new LoaderPropertyData built from the rule's
						// entry, not on the entry held by the symptom definition.
						LoaderPropertyData propData = new LoaderPropertyData(prop);
						ResourceProperty hisProp = propertiesFromHis
								.get(propData.getProperty());
						if (hisProp != null) {
							propData.setLastValue(hisProp.getPropertyValue());
						}
						symptomBasedPropertyList.add(propData);
						symptomBasedPropMetricKeys.add(propData.getProperty());
					}
				}
			}

			// 2. collect all properties that are used as key attributes by the resource, add them to the property cache list
			// to discover their value and, perhaps, to create an alarm.
			Set<LoaderPropertyData> resourceKeyAttributes = cache.getResourceKeyAttributes(
					resourceCache.getResourceKindId(), resourceId);

			// The result of getResourceKeyAttributes is used without a null check, so that call
			// must return a set, possibly empty.
			if (!resourceKeyAttributes.isEmpty()) {
				keyAttrPropertyList.addAll(resourceKeyAttributes);
			}

			// 3. collect all properties requested to be loaded for the resource
			Set<LoaderPropertyData> resourcePropertiesToLoad = cache.getResourcesPropertiesToLoad(resourceId);
			// Requested properties exist only when the loader cache was built for property
			// loading; otherwise this is null and is skipped.
			if (resourcePropertiesToLoad != null) {
				keyAttrPropertyList.addAll(resourcePropertiesToLoad);
			}

			// 4. Finally create the caches for all collected properties
			if (symptomBasedPropertyList.isEmpty() && keyAttrPropertyList.isEmpty()) {
				logger.debug("Found no properties to monitor for resource " + resourceId);
				return;
			}

			Set<String> propertyNames = new HashSet<>();
			for (LoaderPropertyData propertyData : symptomBasedPropertyList) {
				propertyNames.add(propertyData.getProperty().toString());
				resourceCache.preloadSymptomBasedPropertyCache(resourceCache, propertyData, cache);
				if (logger.isDebugEnabled()) {
					logger.debug("SymptomBased Property cache created for property:" + propertyData.getProperty().toString() + " resId:" + resourceId);
				}
			}
			// Key-attribute and requested properties share one set and go into the LRU-backed
			// property cache rather than the symptom-based one.
			for (LoaderPropertyData propertyData : keyAttrPropertyList) {
				propertyNames.add(propertyData.getProperty().toString());
				resourceCache.preloadPropertyCacheInLRU(resourceCache, propertyData, cache);
			}

			// Cancel property alarms that are not backed by an assigned symptom
			Map<MetricKey, Set<ValueEvent>> propAlarms = cache.getAllPropertyValueEvents(resourceId);
			// Only alarms whose metric key came from a symptom rule are kept. For example, with
			// alarms on properties A and B and only A in a rule, B's alarms are cancelled with the
			// current time, even when B is a key attribute.
			if (propAlarms != null) {
				Set<ValueEvent> alarmsToCancel = new HashSet<>();
				for (Map.Entry<MetricKey, Set<ValueEvent>> propAlarm : propAlarms.entrySet()) {
					if (symptomBasedPropMetricKeys.contains(propAlarm.getKey())) {
						continue;
					}
					alarmsToCancel.addAll(propAlarm.getValue());
				}
				if (!alarmsToCancel.isEmpty()) {
					AlarmDistributorServer.getInstance().cancelAlarms(alarmsToCancel, System.currentTimeMillis());
				}
			}
		} else {
			// When property loading is disabled, neither caches nor alarms are touched, and the
			// blacklist is not cleared either.
			if (logger.isDebugEnabled()) {
				logger.debug("Resource property loading is disabled. Skipping property cache creation for resource "
						+ resourceId);
			}
		}

	}

	/**
	 * For each new resource property create/get the cache and then set
	 * lastValue
	 * 
	 * @param cache
	 * @param resourceCache
	 * @return the number of newly created property caches
	 */
	private static int preloadResourcePropertyCaches(AnalyticsFastLoaderCache cache, ResourceCache resourceCache) {
		assert cache != null;
		assert resourceCache != null;

		try {
			int count = 0;
			int resourceId = resourceCache.getResourceId();
			if (logger.isDebugEnabled()) {
				logger.debug("Loading new properties for resource " + resourceId);
			}

			int oldCount = resourceCache.getPropertiesCount();
			createPropertyCaches(resourceCache, cache);
			int newCount = resourceCache.getPropertiesCount();


			count = newCount - oldCount;

			if (logger.isDebugEnabled()) {
				logger.debug("Done loading new properties for resource " + resourceId);
			}

			return count;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * For each new attribute create/get the cache and then
	 * set lastValue
	 * 
	 * @param cache
	 * @param resourceCache
	 * @return the number of newly created attribute caches
	 */
	private static int preloadResourceAttributeCaches(AnalyticsFastLoaderCache cache, ResourceCache resourceCache) {
		assert cache != null;
		assert resourceCache != null;

		try {
			int count = 0;
			int resId = resourceCache.getResourceId();
			if (logger.isDebugEnabled()) {
				logger.debug("loading new attributes for resource " + resId);
			}

			// The ResourceInfo is only checked by the assert; it is not otherwise used here.
			AnalyticsFastLoaderCache.ResourceInfo resource = cache.getResource(resId);
			assert resource != null;

			// For each attribute create/get the cache and then set
			// lastValue
			Collection<LoaderMetricData> attributeDataList = cache.getAttributeDataList(resId);
			if (attributeDataList == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Found no metrics for resource " + resId);
				}
			} else {
				int oldCount = resourceCache.getAttributeCount();

				if (logger.isDebugEnabled()) {
					logger.debug("Loading attributekeys:"
							+ attributeDataList.size());
				}
				// The resource cache is passed as its own previous cache, since this path extends
				// an existing cache rather than replacing it.
				for (LoaderMetricData attributeData : attributeDataList) {
					resourceCache.preloadAttributeCache(resourceCache,
							attributeData, cache);
				}
				int newCount = resourceCache.getAttributeCount();
				count = newCount - oldCount;

				logLoadingAttributes(resId, attributeDataList);
			}

			// Attribute work items also rebuild property caches, so property alarm cancellation
			// runs on this path too.
			createPropertyCaches(resourceCache, cache);

			if (logger.isDebugEnabled()) {
				logger.debug("Done loading new attributes resource " + resId);
			}
			return count;
		}
		catch (Exception e) {
			logger.error("Failed to preload resource attribute caches", e);
			return 0;
		}
	}

	public static Symptom constructSymptom(Integer symptomId, Integer rkAttribId, Integer superMetricId, Integer attrKeyId, Integer eventClass, Integer eventSubclass) {
		return null;
	}

	/**
	 * Builds a property cache seeded with the previous cache's last timestamp and the loader
	 * data's last value, lets the engine update its last value, then loads its alarms.
	 * prevResourceCache must be non-null because its timestamp is read directly; resourceCache
	 * supplies only the resource id.
	 */
	public static PropertyCache preloadPropertyCache(ResourceCache resourceCache, ResourceCache prevResourceCache, LoaderPropertyData propertyData, AnalyticsFastLoaderCache cache) {
		PropertyCache result = null;

		int resourceId = resourceCache.getResourceId();

		if (logger.isDebugEnabled()) {
			logger.debug("preload resource-property: " + resourceId + "-"
					+ propertyData.getProperty().getMetric());
		}

		result = createPropertyCache(resourceId, propertyData, prevResourceCache
				.getLastTimestamp());
		AnalyticsEngine.updateLastValueOfPropertyCache(resourceId, result);
		result.loadAlarmsFromCache(cache, null, prevResourceCache);

		return result;
	}

	/**
	 * A NUMERIC cache type gives NumericPropertyCache. Any other value, including null, gives
	 * StringPropertyCache. One update seeds the cache with the given timestamp and value.
	 */
	private static PropertyCache createPropertyCache(int resourceId, LoaderPropertyData propertyData, long timestamp) {
		MetricKey propMetricKey = propertyData.getProperty();

		PropertyCache propertyCache;

		if (propertyData.getCacheType() == LoaderPropertyData.PropertyCacheType.NUMERIC) {
			propertyCache = new NumericPropertyCache(resourceId, propMetricKey);
		} else {
			propertyCache = new StringPropertyCache(resourceId, propMetricKey);
		}

		propertyCache.update(timestamp, propertyData.getLastValue());

		return propertyCache;
	}

	/**
	 * Returns null when the resource kind does not define the attribute. Otherwise it builds the
	 * cache, seeds it from the loaded time value, loads its alarms and adds the non-local value
	 * events. Finally it reconciles the last value with the previous cache, if there is one.
	 */
	public static AttributeCache preloadAttributeCache(ResourceCache resourceCache, ResourceCache prevResourceCache, LoaderMetricData attributeData, AnalyticsFastLoaderCache cache) {
		assert resourceCache != null;
		int resourceId = resourceCache.getResourceId();
		int metricId = attributeData.getMetricId();

		if (logger.isDebugEnabled()) {
			logger.debug("preload resource-attribute:" + resourceId + "-" + metricId);
		}

		AttributeCache result = null;

		// The loader cache must hold this resource, because its DT-enabled flag is read when
		// alarms are loaded.
		AnalyticsFastLoaderCache.ResourceInfo resource = cache.getResource(resourceId);
		// The lookup key is the resource kind id and the attribute kind joined by a bar: kind id 7
		// and attribute kind "cpu|usage" give "7|cpu|usage".
		String attributeKindId = resourceCache.getResourceKindId() + "|" + attributeData.getAttributeKind();
		ResourceKindAttribute resourceKindAttribute = cache
				.getResourceKindAttribute(attributeKindId);

		if (resourceKindAttribute != null) {
			MetricKey metricKey = attributeData.getMetricKey();
			String adapterKind = resourceCache.getAdapterKind();
			CommonConstants.DataType dataType = resourceKindAttribute.getDataType();
			boolean isString = dataType == CommonConstants.DataType.STRING;
			boolean enableNoise = false;
			// Noise handling is turned on only for the engine's total-alarm metric, and then only
			// if early-warning symptoms are enabled for the resource.
			if (metricId == AnalyticsEngine.getTotalAlarmMetricId()) {
				if (AlertSymptomAssignmentPartitionedCache.getInstance().isEarlyWarningSymptomEnabled(resourceId)) {
					enableNoise = true;
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Noise plugin " + (enableNoise ? "enabled" : "disabled") + ", attr = " + metricId + ", res = " + resourceId);
				}
			}
			RollUpType rollUpType = resourceKindAttribute.getRollUpType();
			AttributeCacheParam param = new AttributeCacheParam(resourceId,
					metricId, adapterKind, metricKey, isString, enableNoise, rollUpType);
			result = createAttributeCache(param);

			ResourceAttributeLastValueResult.TimeValue timeValue = attributeData.getTimeValue();
			// Without a loaded time value, the new cache starts empty and relies on the
			// reconciliation below for a last value.
			if (timeValue != null) {
			    result.update(resourceCache, timeValue.time, timeValue.value);
			}

			logger.debug("Loading Alarms");
			result.loadAlarmsFromCache(cache, resource.isDtEnabled(), resourceCache);

			// add only the value events that are not local
			Collection<ValueEvent> events = cache
					.getValueEventsForMetricId(resourceId, metricId);
			if (events != null) {
				for (ValueEvent event : events) {
					if (!event.isLocal()) {
						result.addEvent(event);
					}
				}
			}
		}

		// With a separate previous cache, there are three cases. A missing previous attribute lets
		// the engine set the last value. A previous attribute with a last value overrides the
		// loaded value with its timestamp and value. A previous attribute with a null value
		// changes nothing. When both caches are the same object, the engine updates the value.
		if (result != null && prevResourceCache != null) {
			assert resourceCache.getResourceId() == prevResourceCache.getResourceId();
			if (resourceCache != prevResourceCache) {
				AttributeCache prevAttributeCache = prevResourceCache
						.getExistingAttributeCache(Integer.valueOf(result
								.getAttributeId()));
				if (prevAttributeCache == null) {
					AnalyticsEngine.updateLastValueOfAttributeCache(resourceCache, result);
				} else if (prevAttributeCache.getLastValue() != null) {
					result.update(resourceCache, prevAttributeCache
							.getLastTimestamp(), prevAttributeCache
							.getLastValue());
				}
			} else {
				AnalyticsEngine.updateLastValueOfAttributeCache(resourceCache, result);
			}
		}
		logger.debug("return attributeCache");
		return result;
	}

	/**
	 * Loads the attribute caches of the given attributes for a resource,
	 * without updating lastValue.
	 * 
	 * @param resourceId
	 *            internal id of the resource whose attribute caches are loaded.
	 * @param attributeIds
	 *            ids of the attributes to load.
	 * @param createIfNoExist
	 *            associate the attribute with the resource if it is not
	 *            associated yet.
	 * @return only the loaded attribute caches, by attribute id.
	 */
	public static Map<Integer, AttributeCache> loadAttributeCachesT(int resourceId, Set<Integer> attributeIds, boolean createIfNoExist) {
		assert attributeIds != null && !attributeIds.isEmpty();
		Map<Integer, AttributeCache> attributeCaches = new HashMap<>();
		try {
			DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
			IResourceDataService resourceDataService = dataServiceContainer.getResourceDataService();
			IMetricKeyDataService metricKeyDataService = dataServiceContainer.getMetricKeyDataService();
			IResourceDataCachingService localResourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();

			com.vmware.statsplatform.persistence.cache.ResourceCache persResourceCache = localResourceDataCachingService.getResourceCache();
			if (logger.isInfoEnabled()) {
				logger.info("START loadAttributeCachesT: resourceId = " + resourceId
						+ ": attributes count = " + attributeIds.size());
			}

			UUID resourceUuid = persResourceCache.getUUIDFromResourceIntId(resourceId, false);
			assert resourceUuid != null;

			// May be null when no advanced fields are found; it is passed as is to each cache's
			// alarm loading.
			Boolean dtEnabled = isDtEnabled(resourceUuid);

			logger.debug("Ensure ResourceData -> MetricKey are connected");

			ResourceKey resKey = localResourceDataCachingService.getResourceKeyByIntegerId(resourceId);
			assert resKey != null;

			ResourceKindKey resKndKey = new ResourceKindKey(resKey.getAdapterKind(), resKey.getResourceKind());

			// Map between of full name and kindattribute instances for current resource
			Map<String, ResourceKindAttrInfos.ResourceKindAttribute> fullNameKindAttrMap = getFullNameKindAttrMap(resKndKey);

			Set<Integer> resourceMetricIds = persResourceCache.getMetrics(resourceId);

			// A resource with no recorded metrics is treated as an empty set, so the membership
			// checks below work.
			if (resourceMetricIds == null) {
				resourceMetricIds = new HashSet<>();
			}

			// metric ids newly associated with this resource
			Set<Integer> newMetricIds = new TreeSet<>();

			// The assert expects one key for every requested id; a missing key would make mk null
			// and throw, ending the loop through the catch.
			Map<Integer, MetricKey> metricIdToKeyMap = metricKeyDataService.getMetricIdToKeyMap(attributeIds);
			assert metricIdToKeyMap != null && metricIdToKeyMap.size() == attributeIds.size();

			for (Integer attributeId : attributeIds) {
				if (logger.isDebugEnabled()) {
					logger.debug("loadAttributeCachesT: resourceId = " + resourceId + ": attributeId = " + attributeId);
				}
				AttributeCache attributeCache = null;
				boolean hasAttribute = resourceMetricIds.contains(attributeId);
				MetricKey mk = metricIdToKeyMap.get(attributeId);
				ResourceKindAttrInfos.ResourceKindAttribute resourceKindAttribute = fullNameKindAttrMap.get(mk.getAttribute());
				/*
				 * The attribute is associated with the resource only if requested and the resource kind has it.
				 */
				if (!hasAttribute && createIfNoExist) {
					if (resourceKindAttribute != null) {
						resourceMetricIds.add(attributeId); // now the resource uses this metric id
						newMetricIds.add(attributeId);
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("The metric attribute kind by key " + mk.getMetricName()
									+ " does not exist for resource kind [" + resKey.getAdapterKind()
									+ ", " + resKey.getResourceKind() + "]");
						}
					}
				}
				// Without createIfNoExist, an attribute the resource does not already use is
				// skipped. For example, id 42, absent from the resource's metrics and requested
				// with createIfNoExist false, yields no cache.
				if (resourceKindAttribute == null || !resourceMetricIds.contains(attributeId)) {
					continue;
				}

				if (logger.isDebugEnabled()) {
					logger.debug("resourceKindAttribute = " + resourceKindAttribute.getFullName());
					logger.debug("attribute:" + resourceKindAttribute.getFullName());
				}
				boolean isString = resourceKindAttribute.isString();

				boolean enableNoise = false;
				// The same noise rule as preloadAttributeCache: only the total-alarm metric, and
				// only with early-warning symptoms enabled.
				if (attributeId.equals(AnalyticsEngine.getTotalAlarmMetricId())) {
					if (AlertSymptomAssignmentPartitionedCache.getInstance().isEarlyWarningSymptomEnabled(resourceId)) {
						enableNoise = true;
					}
					if (logger.isDebugEnabled()) {
						logger.debug("Noise plugin " + (enableNoise ? "enabled" : "disabled") + ", attr = " + attributeId + ", res = " + resourceId);
					}
				}

				AttributeCacheParam param = new AttributeCacheParam(
						resourceId, attributeId, resKey.getAdapterKind(),
						mk, isString, enableNoise,
						resourceKindAttribute.rollUpType);
				attributeCache = createAttributeCache(param);

				if (logger.isDebugEnabled()) {
					logger.debug("Loading Alarms from DB");
				}
				// The engine may hold no cache for the resource, in which case null is passed to
				// alarm loading.
				ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resourceId);
				attributeCache.loadAlarmsFromDatabase(dtEnabled, resourceCache);
				attributeCaches.put(attributeId, attributeCache);
			}
			// add new Ids; this is done in batch
			if (newMetricIds.size() > 0) {
				resourceDataService.addMetricKeyIdsToResource(resourceUuid.toString(),
						newMetricIds);
			}
			if (logger.isInfoEnabled()) {
				logger.info("END loadAttributeCachesT: resourceId = " + resourceId
						+ ": attributes count = " + attributeIds.size()
						+ ", new Metrics Count:" + newMetricIds.size());
			}
		} catch (Exception e) {
			logger.error("Failed to load attribute caches", e);
		}
		logger.debug("return attributeCaches");
		return attributeCaches;
	}

	/**
	 * Check whether DT enabled is set for this resource.
	 * 
	 * @param resourceUuid
	 *            UUID uniquely identifying a Resource.
	 * @return True if DT enabled, false otherwise; null if no resource data was found
	 */
	private static Boolean isDtEnabled(UUID resourceUuid) {
		assert resourceUuid != null;
		DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
		IResourceDataService resourceDataService = dataServiceContainer.getResourceDataService();
		List<ResourceData> resourceAdvancedFields = resourceDataService.getResourceAdvancedFields(Collections.singletonList(resourceUuid),
				Collections.singleton(IResourceDataService.AdvancedFieldEnumInternal.DT_ENABLED));
		if (resourceAdvancedFields != null && !resourceAdvancedFields.isEmpty()) {
		    assert resourceAdvancedFields.size() == 1;
		    ResourceData oneResourceData = resourceAdvancedFields.get(0);
		    return oneResourceData.isDtEnabled();
		}
		return null;
	}

	/**
	 * Builds a single debug message listing each attribute's key, kind and id, with null entries
	 * marked. The early return avoids building the string when debug logging is off.
	 */
	private static void logLoadingAttributes(int resourceId, Collection<LoaderMetricData> attributeDataList) {
		if (!logger.isDebugEnabled())
			return;

		StringBuilder sb = new StringBuilder();
		sb.append("resource: " + resourceId + "\n");

		if (attributeDataList == null || attributeDataList.isEmpty()) {
			sb.append(" > No attributes");
		} else {
			for (LoaderMetricData ad : attributeDataList) {
				String info;
				if (ad == null) {
					info = "null entry";
				} else {
					info = "key:" + ad.getMetricKey() + ",kind:"
							+ ad.getAttributeKind() + ",id:" + ad.getMetricId();
				}

				sb.append(" > attribute: " + info);
			}

		}

		if (logger.isDebugEnabled()) {
			logger.debug("Loading Attributes: " + sb.toString());
		}
	}

	/**
	 * Runs a fresh retrieval on every call, skipping localized names and units. It returns an
	 * empty map rather than null, so callers can call get on the result directly.
	 */
	private static Map<String, ResourceKindAttrInfos.ResourceKindAttribute> getFullNameKindAttrMap(ResourceKindKey resKndKey) {
		assert resKndKey != null;
		/*
		 * This gets the metric attributes for the indicated resource kind, every time this method is called.
		 */
		ResourceKindAttributeRetriever retriever = new ResourceKindAttributeRetriever(resKndKey.adapterKind, resKndKey.resourceKind);
		retriever.retrieveLocalizedNames = false;
		retriever.retrieveUnits = false;
		ResourceKindAttrInfos rkAttrInfos = retriever.retrieve();
		assert rkAttrInfos != null;

		ResourceKindAttrInfos.ResourceKindAttrInfo rkAttributeInfo = rkAttrInfos.getRKAttributeInfo(resKndKey);
		if (rkAttributeInfo != null) {
			Map<String, ResourceKindAttrInfos.ResourceKindAttribute> fullNameKindAttributeMap = ResourceKindAttrInfos.getFullNameKindAttributeMap(rkAttributeInfo);
			if (fullNameKindAttributeMap != null) {
				return fullNameKindAttributeMap;
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Copies level, resource, times, status, type, subtype and info onto a new AlertBase. An error
	 * is logged on every call, and another one when alertMaps is null; the alert is returned in
	 * either case.
	 */
	public static AlertBase constructAlert(Integer alertId, Integer resourceId, Long startTimeUTC, Long updateTimeUTC, Integer alertType, Integer alertSubtype, Integer alertLevel, int statusId, String info, Collection<LoaderAlertMapData> alertMaps) {
		AlertBase resourceAlert = new AlertBase();
		logger.error("Could not construct Alert still using SQL data");
		resourceAlert.setCriticality(alertLevel);
		resourceAlert.setResourceId(resourceId);
		resourceAlert.setStartDate(startTimeUTC);
		resourceAlert.setUpdateDate(updateTimeUTC);
		resourceAlert.setStatus(statusId);
		resourceAlert.setType(alertType);
		resourceAlert.setSubtype(alertSubtype);
		resourceAlert.setInfo(info);
		
		if (alertMaps == null) {
			logger.error("Alert does not contain any alarms");
		}

		return resourceAlert;
	}

	/**
	 * Looks up the resource keys that match the search key built from the literals, then reads
	 * each match's "vcm|version" property through the platform server. It returns true at the
	 * first value that parses above 5.5. For example, "6.0" returns true, "5.5" does not, and
	 * "5.5.1" fails to parse and is skipped.
	 */
	public static boolean isVCMRegistered() {
		PlatformInterface platformServer = AnalyticsMain.analytics.getPlatformServer();
		IResourceDataCachingService dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService();
	    Collection<ResourceKeyUuid> searchKeys = new ArrayList<ResourceKeyUuid>();
	    searchKeys.add(new ResourceKeyUuid(new com.galvarex.alive.common.adapter3.ResourceKey(null, "VCMAdapter Instance", "VCM_ADAPTER")));
	    Map<XDBDocumentID, com.vmware.statsplatform.persistence.resource.ResourceKey> vcmAdaptersResult = dataServiceContainer.getMatchingResourceKeys(searchKeys);
	    if(vcmAdaptersResult != null && !vcmAdaptersResult.isEmpty()) {
		    for(XDBDocumentID vcmUUID : vcmAdaptersResult.keySet()) {
		        // UUID.fromString throws on a malformed id, and nothing here catches that
		        // exception.
		        UUID adapterUUID = UUID.fromString(vcmUUID.getUUID());
		        if (logger.isDebugEnabled()) {
		            logger.debug("Checking VCM version for adapter instance " + adapterUUID);
		        }
		        // Properties are fetched one instance at a time, so the number of platform calls
		        // grows with the number of matching instances.
		        ResourcePropertiesResult properties = platformServer.getResourceProperties(Collections.singletonList(adapterUUID));
                Map<String, String> propertyList = properties.getResourceProperties(adapterUUID);
                if (propertyList != null) {
                    String value = propertyList.get("vcm|version");
                    if (value != null) {
                        try {
                            double version = Double.parseDouble(value);
                            if (version > 5.5) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("VCM adapter instance later than 5.5 found " + adapterUUID);
                                }
                                return true;
                            }
                        } catch (NumberFormatException nfe) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Unexpected format for vcm|version " + value + " for VCM adpater instance " + adapterUUID);
                            }
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("No vcm|version property for VCM adapter instance " + adapterUUID);
                        }
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No properties for VCM adapter instance " + adapterUUID);
                    }
                }
		    }
	        // Reached only when matches exist but none has a parseable version above 5.5.
	        logger.info("No VCM adapter instance later than 5.5 available");
	    } else {
	        if (logger.isDebugEnabled()) {
	            logger.debug("No VCM adapter instances available");
	        }
	    }
	    return false;
	}
}
