/*
 * Runs FSDB metric queries on a priority thread pool and blocks each caller until its queries
 * finish. Each public query method takes one request ID and wraps each unit of work in a
 * RetrievalWorkItem. All items share a CountDownLatch sized to the number of units; the method
 * submits them, waits on the latch, then reads each item's result. A null result counts as a
 * failure and becomes an error entry on the returned result object, and any exception is turned
 * into an error result rather than thrown. stop() sets a flag that the polling wait checks, so
 * blocked callers get an error instead of waiting on items the pool will never run.
 */
package com.vmware.vcops.fsdb.dataretriever;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.TimeRange;
import com.galvarex.alive.common.util.CommonUtils;
import com.vmware.vcops.analytics.retriever.topn.TopNDataContainer;
import com.vmware.vcops.common.l10n.LocalizedException;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.fsdb.FsdbMain;
import com.vmware.vcops.fsdb.cache.AttributeQueryCache;
import com.vmware.vcops.fsdb.cache.QueryCache;
import com.vmware.vcops.fsdb.dataretriever.MetricDataRetrieval.RetrieveOptions;
import com.vmware.vcops.fsdb.util.NamedThreadFactory;
import com.vmware.vcops.fsdb.util.PriorityThreadPoolExecutor;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.UserContext;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParam;
import com.vmware.vcops.platform.api.model.common.result.AvailableMetrics;
import com.vmware.vcops.platform.api.model.common.result.DataPointMapResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceAttributeLastValueResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceAvailableMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricDataPoints;
import com.vmware.vcops.platform.api.model.common.result.TimeRangeResult;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableTimeRangeRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.FsdbConstants.Priority;
import com.vmware.vcops.platform.common.fsdb.model.request.LastDataPointRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.MetricDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.ResourceAvailableMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.ResourceMetricDataRequest;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utility class for retrieving metric data from FSDB
 *
 */
public class FsdbDataRetriever {
	/**
	 * A unit of work run on a pool thread; a thrown exception is logged by the work item and
	 * leaves its result null.
	 */
	public interface Retrieval<T> {
		T retrieve() throws Exception;
	}

	/**
	 * Pairs a retrieval with the latch its caller waits on, and orders items by priority and then
	 * by request ID.
	 */
	public static class RetrievalWorkItem<T> implements Runnable, Comparable<RetrievalWorkItem<T>> {
		/**
		 * Shared by all items created in one public call, so items of one request compare equal
		 * under the same priority.
		 */
		final long requestId;
		final Priority priority;
		final CountDownLatch latch;
		final Retrieval<T> retrieval;
		/**
		 * Written by the pool thread in run() and read by the caller only after the latch reaches
		 * zero, so the caller sees a finished value or null.
		 */
		private T result;

		public RetrievalWorkItem(long requestId, Priority priority, CountDownLatch latch, Retrieval<T> retrieval) {
			assert priority != null;
			assert retrieval != null;
			this.latch = latch;
			this.requestId = requestId;
			this.priority = priority;
			this.retrieval = retrieval;
		}

		public T getResult() {
			return result;
		}

		/**
		 * Never throws: a failing retrieval leaves result null, which callers treat as failure for
		 * that unit.
		 */
		public final void run() {
			try {
				this.result = this.retrieval.retrieve();
			} catch (Exception e) {
				logger.error(getClass().getSimpleName() + " failed: " + ExceptionUtils.getMessage(e), e);
			} finally {
				// In finally so the latch is counted down even on failure; without it the caller
				// would wait until shutdown.
				latch.countDown();
			}
		}

		/**
		 * Return integer less than 0, if this instance less than {@code o}; 0,
		 * if they are the same; more than 0, if this instance larger than
		 * {@code o}
		 */
		public final int compareTo(RetrievalWorkItem<T> o) {
			// A priority queue hands out its least element first, so the higher ordinal comes
			// first here. Example: ordinals 2 and 0 give 0 - 2 = -2, so the ordinal-2 item is
			// taken first. With equal priority, the lower request ID wins.
			if (this.priority != o.priority) {
				// Priority is larger -> lesser
				return o.priority.ordinal() - this.priority.ordinal();
			} else {
				// smaller ID is the smallest, so earlier requests are scheduled first.
				return (int) (this.requestId - o.requestId);
			}
		}
	}

	/**
	 * Starts at zero and is read with incrementAndGet, so the first request ID is 1 and IDs rise
	 * in call order.
	 */
	private AtomicLong nextReqId = new AtomicLong();
	private static final Logger logger = Logger.getLogger(FsdbDataRetriever.class.getName());
	private PriorityThreadPoolExecutor threadPool;
	/**
	 * Also used as the thread-name prefix and in the shutdown error text.
	 */
	public String retrieverName;
	/**
	 * Volatile because callers blocked in waitForSynchronizer read it on other threads while
	 * stop() sets it.
	 */
	private volatile boolean shutdown = false;

	/**
	 * Tracer name is the home LDU ID, FSDB resource name, this class name and the method name
	 * joined by dots.
	 */
	private PlatformTracer newTracer(String methodName) {
		return new PlatformTracer(FsdbMain.fsdb.getHomeLDUId() + "." + PlatformEnvironment.getFsdbResourceName() + "."
				+ FsdbDataRetriever.class.getSimpleName() + "." + methodName);
	}

	public FsdbDataRetriever(String retrieverName) {
		int threadCount = FsdbMain.fsdb.getFsdbProperties().getFsdbDataRetrieverThreads();
		// Core and maximum sizes are equal, so the pool stays at threadCount threads; keep-alive
		// is five minutes, given in milliseconds.
		threadPool = new PriorityThreadPoolExecutor(threadCount, // corePoolSize
				threadCount, // maximumPoolSize
				TimeUnit.MINUTES.toMillis(5),
				TimeUnit.MILLISECONDS, // keepAliveTime
				new PriorityBlockingQueue<Runnable>(), new NamedThreadFactory(retrieverName));
		// Lets even core threads exit after five idle minutes, so an idle retriever holds no
		// threads.
		threadPool.allowCoreThreadTimeOut(true);
		this.retrieverName = retrieverName;
	}

	public void stop() {
		logger.info("Shutting down " + retrieverName);
		// The flag is set before shutdownNow so that any caller whose queued items will not run
		// notices within one polling second and throws.
		shutdown = true;
		threadPool.shutdownNow();
	}

	/**
	 * Submits a single metric-data item for one resource; a failed retrieval still returns a
	 * result object, with a null map and an error added.
	 */
	public DataPointMapResult getMetricData(MetricDataRequest request) {
		PlatformTracer tracer = newTracer("getMetricData");
		DataPointMapResult result = null;
		Map<Long, DataPointList> m2dpl;
		try {
			CountDownLatch latch = createSynchronizer(1);
			long requestId = nextReqId.incrementAndGet();
			RetrieveOptions options = new RetrieveOptions(request.getStartTime(), request.getEndTime(),
					request.getMaxSamples(), request.isSkipFsdbCacheData(), request.getRollupInfo(), request.getTimeZone());
			RetrievalWorkItem<Map<Long, DataPointList>> workItem = new RetrievalWorkItem<Map<Long, DataPointList>>(
					requestId,
					request.priority,
					latch,
					new MetricDataRetrieval(request.resourceId, request.getMetricIds(), options));
			addWorkItem(workItem);
			waitForSynchronizer(latch);
			// Read only after the latch has opened; null here means the retrieval threw.
			m2dpl = workItem.getResult();
			result = new DataPointMapResult(m2dpl);
			if (m2dpl == null) {
				result.addError(new PlatformError(LocalizedMsg._tr("Failed to get metric data")));
			}
		} catch (Exception ex) {
			// Any exception, including the shutdown cancel from waitForSynchronizer, becomes an
			// empty result carrying the error.
			var error = LocalizedMsg._tr("failed to retrieve data points: %1", ExceptionUtils.getMessage(ex));
            logger.error(error.toString());
			logger.info(null, ex);
            result = new DataPointMapResult();
            result.addError(new PlatformError(error, 0));
		}
		assert(result != null);
		result.setTracer(tracer.end());
		return result;
	}

	public ResourceMetricDataPoints getResourceDataPoints(Set<Integer> resourceIds, ResourceMetricDataRequest param) {
		return getResourceDataPoints(resourceIds, param, null);
	}
	/**
	 * Submits one item per resource that has attribute IDs, then maps metric IDs back to attribute
	 * IDs per resource. Failed resource IDs go into lstFailedResources when given, so the caller
	 * can see them. Example: resources {1,2,3}, with 3 having no attributes and 2's retrieval
	 * throwing, return data for 1 with an error naming 2 and partial success set.
	 */
	public ResourceMetricDataPoints getResourceDataPoints(Set<Integer> resourceIds, ResourceMetricDataRequest param, Collection<Integer> lstFailedResources) {
		PlatformTracer tracer = newTracer("getResourceDataPoints");
		ResourceMetricDataPoints result = new ResourceMetricDataPoints();
		try {
			List<RetrievalWorkItem<Map<Long, DataPointList>>> lstRetrievers = new ArrayList<RetrievalWorkItem<Map<Long, DataPointList>>>(
					resourceIds.size());
			// The count covers every resource, including skipped ones, which count down right away
			// so the latch can still reach zero.
			CountDownLatch latch = createSynchronizer(resourceIds.size());
			// A caller-supplied collection is appended to, and entries already in it also trigger
			// the error below.
			Collection<Integer> lstFailed = lstFailedResources != null? lstFailedResources : new ArrayList<Integer>();
			long requestId = nextReqId.incrementAndGet();
			var res2attr = param.getMapResIdToAttrId();
			for (Integer resId : resourceIds) {
				var attrIds = res2attr.get(resId);
				// Resources with no attribute list, or an empty one, are neither queried nor
				// reported as failed.
				if (attrIds != null && !attrIds.isEmpty()) {
					var options = new RetrieveOptions(param.getStartTime(), param.getEndTime(),
							param.getMaxSamples(), false, param.getRollupInfo(),
							param.getTimeZone());
					var retrieverWorkItem = new RetrievalWorkItem<Map<Long, DataPointList>>(
							requestId,
							param.getPriority(),
							latch,
							new MetricDataRetrieval(resId,
									attrId2MetricId(resId, attrIds),
									options));
					lstRetrievers.add(retrieverWorkItem);
					addWorkItem(retrieverWorkItem);
				} else
					latch.countDown();
			}
			// The loop below only reads items that were submitted; skipped resources have no entry
			// in lstRetrievers.
			waitForSynchronizer(latch);
			var mapRes2MetricDps = new HashMap<Integer, Map<Integer, DataPointList>>(
					lstRetrievers.size());
			for (var retriever : lstRetrievers) {
				// The cast holds because every item in lstRetrievers was built with a
				// MetricDataRetrieval.
				var retrieval = (MetricDataRetrieval) retriever.retrieval;
				var resourceId = retrieval.resourceId;
				var metric2DpList = retriever.getResult();
				if (metric2DpList != null) { // check for successful retrieval
					// An empty but successful map is neither stored nor counted as failed, so that
					// resource is simply absent from the result.
					if (!metric2DpList.isEmpty()) {
						var attr2DpList = new HashMap<Integer, DataPointList>(
								metric2DpList.size());
						for (var entry : metric2DpList.entrySet())
							attr2DpList.put(CommonUtils.getAttributeKeyId(entry.getKey()),
									entry.getValue());
						mapRes2MetricDps.put(resourceId, attr2DpList);
					}
				} else
					lstFailed.add(resourceId);
			}
			result.setDataPoints(mapRes2MetricDps);
			if (!lstFailed.isEmpty()) {
				result.addError(new PlatformError(LocalizedMsg._tr(
						"Failed to get data points for resources by ids: %1", lstFailed)));
				// Partial success means at least one resource produced data despite the failures.
				result.setSucceededPartially(!mapRes2MetricDps.isEmpty());
			}
		} catch (Exception ex) {
			var error = LocalizedMsg._tr("failed to retrieve data points: %1", ExceptionUtils.getMessage(ex));
            logger.error(error.toString());
			logger.info(null, ex);
			result = new ResourceMetricDataPoints(new PlatformError(error, 0), tracer);
		}
		assert(result != null);
		result.setTracer(tracer.end());
		return result;
	}

	/**
	 * Same fan-out as getResourceDataPoints, but attribute IDs are passed unchanged to
	 * LastDataPointRetrieval, and the returned attribute-to-time/value maps are stored as they
	 * are.
	 */
	public ResourceAttributeLastValueResult getLastDataPoints(Set<Integer> resourceIds, LastDataPointRequest request) {
		PlatformTracer tracer = newTracer("getLastDataPoints");
		ResourceAttributeLastValueResult result = new ResourceAttributeLastValueResult();
		try {
			var resToAttrTVal = new HashMap<Integer, Map<Integer, ResourceAttributeLastValueResult.TimeValue>>(
					resourceIds.size());
			CountDownLatch latch = createSynchronizer(resourceIds.size());
			List<RetrievalWorkItem<Map<Integer, ResourceAttributeLastValueResult.TimeValue>>> workItems = new ArrayList<RetrievalWorkItem<Map<Integer, ResourceAttributeLastValueResult.TimeValue>>>(
					resourceIds.size());
			var lstFailed = new ArrayList<Integer>();
			long requestId = nextReqId.incrementAndGet();
			for (Integer resId : resourceIds) {
				// Resources missing from the map, or with an empty list, are skipped and count the
				// latch down at once.
				var attrIds = request.mapResIdToMetricId.get(resId);
				if (attrIds != null && !attrIds.isEmpty()) {
					var retrieverWorkItem = new RetrievalWorkItem<Map<Integer, ResourceAttributeLastValueResult.TimeValue>>(
							requestId,
							request.priority,
							latch,
							new LastDataPointRetrieval(resId,
									attrIds,
									request.getStartTime(),
									request.getEndTime()));
					addWorkItem(retrieverWorkItem);
					workItems.add(retrieverWorkItem);
				} else
					latch.countDown();
			}
			waitForSynchronizer(latch);
			for (var workItem : workItems) {
				var retriever = (LastDataPointRetrieval) workItem.retrieval;
				var metric2TV = workItem.getResult();
				// Unlike getResourceDataPoints, an empty successful map is still stored for the
				// resource.
				if (metric2TV != null)
					resToAttrTVal.put(retriever.resourceId, metric2TV);
				else
					lstFailed.add(retriever.resourceId);
			}
			result.setResToAttrTValMap(resToAttrTVal);
			if (!lstFailed.isEmpty()) {
				result.addError(new PlatformError(LocalizedMsg._tr(
						"Failed to get last data points for resources by ids: %1", lstFailed)));
				result.setSucceededPartially(!resToAttrTVal.isEmpty());
			}
		} catch (Exception ex) {
			var error = LocalizedMsg._tr("failed to retrieve last data points: %1", ExceptionUtils.getMessage(ex));
            logger.error(error.toString());
			logger.info(null, ex);
			result = new ResourceAttributeLastValueResult(new PlatformError(error, 0), tracer);
		}
		assert(result != null);
		result.setTracer(tracer.end());
		return result;
	}

	/**
	 * Splits the resources into those the query cache can serve and those read from FSDB. All
	 * cached resources share one work item, and each uncached resource gets its own; every item
	 * adds into one shared TopNDataContainer, whose result is returned.
	 */
	public TopNAnalysisResult getTopNResourceDataPoints(Map<Integer, ResourceKeyUuid> mapRes2Uuid,
			Integer attrId, TopNAnalysisParam param) throws Exception {
		PlatformTracer tracer = newTracer("getTopNResourceDataPoints");
		// A null bound becomes 0 and is passed on as is, both to the cache lookup and to the
		// retrieve options.
		long startTime = param.startTime == null ? 0 : param.startTime;
		long endTime = param.endTime == null ? 0 : param.endTime;
		var topNdataContainer = new TopNDataContainer(param);
		// Starts as a live key-set view of the caller's map, so it is copied before any removal;
		// removing from the view would delete map entries.
		var notCachedIds = mapRes2Uuid.keySet();
		var cachedIds = Collections.<Integer>emptySet();
		TopNAnalysisResult result = null;
		try {
			// 1. check if resources are in query cache
			QueryCache mdCache = FsdbMain.fsdb.getQueryCache();
			AttributeQueryCache attrCache = mdCache != null ?
					mdCache.createAttributeCache(attrId, startTime) : null;
			Retrieval<Boolean> topNFromCache = null;
			if (attrCache != null) {
				// already in cache
				cachedIds = attrCache.registerResources(notCachedIds);
				if (cachedIds != null && !cachedIds.isEmpty()) {
					notCachedIds = new HashSet<Integer>(notCachedIds);
					notCachedIds.removeAll(cachedIds);
				}
			}
			// One item per uncached resource plus one for all cached ones. Example: 5 resources
			// with 2 cached give 3 + 1 = 4.
			int workItemCount = notCachedIds.size() + (cachedIds.isEmpty()? 0 : 1);
			if (workItemCount > 0) {
				long requestId = nextReqId.incrementAndGet();
				// Requests with a user session ID run at Immediate priority and all others at Med,
				// which affects queue order only.
				Priority priority = this.isUserRequest() ? Priority.Immediate
						: Priority.Med;
				// 2. generate TopN from query cache
				CountDownLatch latch = createSynchronizer(workItemCount);
				if (!cachedIds.isEmpty()) {
					// cachedIds is reassigned above, so it is not effectively final; this copy
					// lets the anonymous class capture it.
					final var calcForResIds = cachedIds; // for closure
					topNFromCache = new Retrieval<Boolean>() {
						public Boolean retrieve() {
							try {
								attrCache.calculateTopNAnalysis(calcForResIds, mapRes2Uuid,
										startTime, endTime, topNdataContainer);
							} catch (Exception ex) {
								logger.error("Failed to get TopN resources from query cache for attribute:"
										+ attrCache.attrId + " Reason: " + ex.getMessage());
								logger.info(null, ex);
								// On a cache failure every cached resource is recorded as failed
								// in the container, and the item returns false without throwing.
								for (var nextFaild : calcForResIds)
									topNdataContainer.addFailure(mapRes2Uuid.get(nextFaild));
								return false;
							}
							return true;
						}
					};
				}

				// 3. retrieve metric dps from FSDB for not cached resources
				if (!notCachedIds.isEmpty()) {
					// Zero max samples, no cache skipping, and null rollup and time zone for every
					// uncached resource.
					var options = new RetrieveOptions(startTime, endTime, 0, false, null, null);
					for (Integer res : notCachedIds) {
						RetrievalWorkItem<Map<Long, DataPointList>> retrieverWorkItem =
								new RetrievalWorkItem<Map<Long, DataPointList>>(
								requestId,
								priority,
								latch,
								new TopNResDataPointRetrieval(
										res,
										attrId,
										options,
										mapRes2Uuid.get(res),
										topNdataContainer));
						addWorkItem(retrieverWorkItem);
					}
				}
				// Submitted after the FSDB items; the latch counts it like any other unit.
				if (topNFromCache != null)
					addWorkItem(new RetrievalWorkItem<Boolean>(requestId, priority, latch, topNFromCache));
				assert latch != null;
				waitForSynchronizer(latch);
			}
			// Reached directly, without waiting, when there is nothing to compute; the container
			// then builds its result from whatever it holds.
			result = topNdataContainer.getTopNResult(tracer);
		} catch (Exception ex) {
			var error = LocalizedMsg._tr("failed to retrieve data points: %1", ExceptionUtils.getMessage(ex));
            logger.error(error.toString());
			logger.info(null, ex);
			result = new TopNAnalysisResult(error, tracer);
		}
		assert(result != null);
		result.setTracer(tracer.end());
		return result;
	}

	/**
	 * Single-item query; a null array from the retrieval yields a result with an error rather than
	 * an exception.
	 */
	public AvailableMetrics getAvailableMetrics(AvailableMetricsRequest request) {
		PlatformTracer tracer = newTracer("getAvailableMetrics");
		AvailableMetrics result = null;
		long[] am;
		try {
			CountDownLatch latch = createSynchronizer(1);
			long requestId = nextReqId.incrementAndGet();
			RetrievalWorkItem<long[]> workItem = new RetrievalWorkItem<long[]>(requestId, request.priority, latch,
					new AvailableMetricsRetrieval(request.resourceId,
							request.getStartTime(), request.getEndTime(),
							request.isIdWithMask()));
			addWorkItem(workItem);
			waitForSynchronizer(latch);
			am = workItem.getResult();
			result = new AvailableMetrics(am);
			if (am == null) {
				result.addError(new PlatformError(LocalizedMsg._tr("Failed to get available metrics")));
			}
		} catch (Exception ex) {
			var error = LocalizedMsg._tr("failed to get available metrics: %1", ExceptionUtils.getMessage(ex));
            logger.error(error.toString());
			logger.info(null, ex);
			result = new AvailableMetrics(new PlatformError(error), tracer);
		}
		assert(result != null);
		result.setTracer(tracer.end());
		return result;
	}

	/**
	 * Return a map of resources and attributes that have metric data during the time range
	 * @param resourceIds resource ids
	 * @param request starting and ending time
	 * @return a map that a resource ID to a set attribute IDs
	 */
	public ResourceAvailableMetricsResult getResourceAvailableMetrics(Set<Integer> resourceIds, ResourceAvailableMetricsRequest request) {
		// Unlike the other batch methods, every resource is queried. Each returned metric ID is
		// kept only if it is of the regular data type and is then reduced to its attribute key ID.
		// Example: three metric IDs, where two are regular and map to the same attribute, give a
		// set of one.
		PlatformTracer tracer = newTracer("getResourceAvailableMetrics");
		ResourceAvailableMetricsResult result = new ResourceAvailableMetricsResult();
		try {
			var resToAvalMetrics = new HashMap<Integer, Set<Integer>>(
					resourceIds.size());
			CountDownLatch latch = createSynchronizer(resourceIds.size());
			List<RetrievalWorkItem<long[]>> workItems = new ArrayList<RetrievalWorkItem<long[]>>(
					resourceIds.size());
			var lstFailed = new ArrayList<Integer>();
			long requestId = nextReqId.incrementAndGet();
			for (Integer resId : resourceIds) {
				RetrievalWorkItem<long[]> workItem = new RetrievalWorkItem<long[]>(requestId, request.priority, latch,
						new AvailableMetricsRetrieval(resId, request.getStartTime(), request
								.getEndTime(), request.isIdWithMask()));
				addWorkItem(workItem);
				workItems.add(workItem);
			}
			waitForSynchronizer(latch);
			for (var workItem : workItems) {
				var retriever = (AvailableMetricsRetrieval) workItem.retrieval;
				long[] metricIds = workItem.getResult();
				if (metricIds != null) {
					var atrId = new HashSet<Integer>(metricIds.length);
					// Metric IDs of other data types are dropped; a resource with no regular IDs
					// still gets an empty set, not a failure.
					for (int i = 0; i < metricIds.length; i++)
						if (PlatformConstants.FSDBDataType.REGULAR_DATA.isSameType(metricIds[i]))
							atrId.add(CommonUtils.getAttributeKeyId(metricIds[i]));
					resToAvalMetrics.put(retriever.resourceId, atrId);
				} else
					lstFailed.add(retriever.resourceId);
			}
			result.setAvailableMetrics(resToAvalMetrics);
			if (!lstFailed.isEmpty()) {
				result.addError(new PlatformError(LocalizedMsg._tr("Failed to get available metrics for resources by ids: %1", lstFailed)));
				result.setSucceededPartially(!resToAvalMetrics.isEmpty());
			}
		} catch (Exception ex) {
			var error = LocalizedMsg._tr("failed to get available metrics: %1", ExceptionUtils.getMessage(ex));
            logger.error(error.toString());
			logger.info(null, ex);
			result = new ResourceAvailableMetricsResult(new PlatformError(error, 0), tracer);
		}
		assert(result != null);
		result.setTracer(tracer.end());
		return result;
	}

	/**
	 * Single-item query for one metric's time range; a null range means the retrieval failed.
	 */
	public TimeRangeResult getAvailableTimeRange(AvailableTimeRangeRequest request) {
		PlatformTracer tracer = newTracer("getAvailableTimeRange");
		TimeRangeResult result = null;
		TimeRange tr;
		try {
			CountDownLatch latch = createSynchronizer(1);
			long requestId = nextReqId.incrementAndGet();
			RetrievalWorkItem<TimeRange> workItem = new RetrievalWorkItem<TimeRange>(requestId, request.priority, latch,
					new AvailableTimeRangeRetrieval(request.metricId));
			addWorkItem(workItem);
			waitForSynchronizer(latch);
			tr = workItem.getResult();
			result = new TimeRangeResult(tr);
			if (tr == null) {
				result.addError(new PlatformError(LocalizedMsg._tr("Failed to get available time range")));
			}
		} catch (Exception ex) {
			var error = LocalizedMsg._tr("failed to get available time range: %1", ExceptionUtils.getMessage(ex));
            logger.error(error.toString());
			logger.info(null, ex);
			result = new TimeRangeResult(new PlatformError(error), tracer);
		}
		assert(result != null);
		result.setTracer(tracer.end());
		return result;
	}

	/**
	 * All queries go through this one pool, so priority ordering applies across concurrent
	 * callers.
	 */
	private <T> void addWorkItem(RetrievalWorkItem<T> workItem) throws Exception {
		threadPool.submit(workItem);
	}

	/**
	 * True only when a user context exists and its session ID is neither null nor empty.
	 */
	private boolean isUserRequest() {
		if (UserContextHolder.get() != null) {
			UserContext ctx = UserContextHolder.get();
			if (StringUtils.isEmpty(ctx.getSessionId())) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The assert requires at least one unit; a zero count would make the wait return at once.
	 */
	private CountDownLatch createSynchronizer(int count) {
		assert count > 0;
		return new CountDownLatch(count);
	}

	private void waitForSynchronizer(CountDownLatch latch) throws Exception {
		assert latch != null;
		// Polls once a second so a shutdown can interrupt the wait. Without a shutdown it waits
		// for however long the items take, with no overall timeout.
		while (!latch.await(1, TimeUnit.SECONDS))
			if (shutdown)
				throw new LocalizedException(LocalizedMsg._tr(
						"Function execution canceled: %1 %2", retrieverName,
						LocalizedMsg._tr(" is shutting down")));
	}

	/**
	 * Converts attribute IDs of one resource into metric IDs, in the collection's iteration order.
	 */
	public static long[] attrId2MetricId(int resId, Collection<Integer> attrIds) {
		assert(attrIds != null);
		long[] result = new long[attrIds.size()];
		// Starts at -1 because of the pre-increment, so the first ID lands at index 0 and the
		// array is filled exactly.
		int index  = -1;
		for (var attrId : attrIds)
			result[++index] = CommonUtils.convertToMetricId(resId,  attrId);
		return result;
	}
}
