/*
 * Runs DT calculations for sets of resources and serves threshold lookups built from stored DT
 * history. A request arrives either through dataQueue, which this thread's run loop takes from, or
 * through startDTCalculationBlocking. Both lead to calculateDTForResources. It groups resources
 * into portions and, for each portion, gives the thread pool one CalculateDTWorkItem per resource,
 * waits for all of them, then saves and caches the DT objects they collected in allDTObjects. Each
 * work item reads metric data in batches, runs the registered plugins through DTCalculator and
 * passes the alarm series to CalculateVIndexes. Plugins come only from registerPlugins, which the
 * calculation and preload paths call on demand in standalone mode; status and timings are kept in
 * dtCalcNodeInfo.
 */
package com.vmware.vcops.dt;

import com.galvarex.alive.FSDB.MetricDataReturn;
import com.galvarex.alive.common.dataobject.DataPoint;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.Threshold;
import com.galvarex.alive.common.dataobject.TimeRange;
import com.galvarex.alive.common.dt.DTCalcInfo;
import com.galvarex.alive.common.dt.DTCalculator;
import com.galvarex.alive.common.dt.DTMetricInfo;
import com.galvarex.alive.common.dt.DTObjectList;
import com.galvarex.alive.common.dt.DTPluginStatistics;
import com.galvarex.alive.common.dt.DTSubtype;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.dt.plugins.PluginBase;
import com.galvarex.alive.common.dt.plugins.PluginParam;
import com.galvarex.alive.common.dt.store.DTObjectReadWriter;
import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.alive.common.util.CommonConstants.DTCalculationControlReturnState;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.alive.common.util.PluginLoader;
import com.galvarex.alive.common.util.ThreadPool;
import com.galvarex.alive.common.util.WorkItem;
import com.galvarex.alive.dbaccess.ThresholdDistributorServer;
import com.galvarex.analytics.AnalyticsTimer;
import com.galvarex.analytics.CalculateVIndexes;
import com.galvarex.analytics.datareceiver.MetricDataRetriever;
import com.galvarex.analytics.datareceiver.MetricDataRetriever.DataPointBundle;
import com.galvarex.analytics.statistics.StatisticCalculation;
import com.galvarex.analytics.statistics.StatisticCalculation.StatisticInfo;
import com.vmware.vcops.dt.DTHistoryAccessor.DTEngineIdList;
import com.vmware.vcops.dt.DTHistoryAccessor.DTHistory;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.dt.DTCalcNodeInfo;
import com.vmware.vcops.platform.common.InitParam;
import com.vmware.vcops.platform.common.analytics.model.result.SystemAlarmMetricIdsResult;
import com.vmware.vcops.platform.common.fsdb.model.result.DTObjectsResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.geode.distributed.DistributedSystem;
import org.apache.log4j.Logger;

/**
 * Thread that serves queued DT requests in run() and also lets other threads run a blocking
 * calculation, stop one, read its status or fetch thresholds; the constructor starts the thread
 * itself.
 */
public class DTWrapper extends BaseThread {

	private static final Logger logger = Logger.getLogger(DTWrapper.class);

	/**
	 * JMX-backed counters for the three stages: reads record elapsed time with data point count,
	 * analysis with metric count, writes with resource count. Being static, they add up across
	 * every DTWrapper instance.
	 */
	private static StatisticCalculation dataReadStatisticCalculation = StatisticCalculation.withJmx("DtCalculation","DtDataRead").elements("ReadDataPointsCount").build();
	private static StatisticCalculation dtAnalyseStatisticCalculation = StatisticCalculation.withJmx("DtCalculation","DtAnalyze").elements("AnalyzedMetricsCount").build();
	private static StatisticCalculation writeDataStatisticCalculation = StatisticCalculation.withJmx("DtCalculation","DtDataWrite").elements("SavedDtObjectCount").build();

	/**
	 * Each getter returns what was collected since its previous call and resets it, so two
	 * separate callers each see only part of the totals.
	 */
	public static StatisticInfo getDataReadStatisticInfo(){
		return dataReadStatisticCalculation.getAndResetStatisticInfo();
	}
	public static StatisticInfo getDtAnalyseStatisticInfo(){
		return dtAnalyseStatisticCalculation.getAndResetStatisticInfo();
	}
	public static StatisticInfo getWriteDataStatisticInfo(){
		return writeDataStatisticCalculation.getAndResetStatisticInfo();
	}

	/**
	 * Computes DT objects for one resource on a pool thread. The shared counter rises when an item
	 * is built and falls when setScheduled(false) is called, and waitForWorkItemsToProcess blocks
	 * until it is zero, so every constructed item must either reach that call or be counted back
	 * by its submitter.
	 */
	private class CalculateDTWorkItem extends WorkItem {

		final Integer resourceId;
		final boolean isContainer;
		final long endTime;
		final Map<Long, DTMetricInfo> metrics;
		final AtomicInteger counter;

		private CalculateDTWorkItem(Integer resourceId, boolean isContainer, Map<Long, DTMetricInfo> metrics, long endTime, AtomicInteger counter) {
			this.resourceId = resourceId;
			this.isContainer = isContainer;
			this.metrics = metrics;
			this.endTime = endTime;
			this.counter = counter;
			counter.incrementAndGet();
		}

		@Override
		public void run() {
			// Throwable is caught so a failure in one resource is logged instead of reaching the
			// pool thread; the counter is handled in setScheduled, not here.
			try {
				calculateDT();
			} catch (Throwable e) {
				logger.error("Exception occurred during dt calculation of resource " + resourceId, e);
			}
		}

		private void calculateDT() {
			// The start time is read only with info logging on, but the elapsed time is printed
			// under debug; in log4j debug implies info, so the value is always set when printed.
			long startPorcessTime = 0;
			if (logger.isInfoEnabled()) {
				startPorcessTime = System.currentTimeMillis();
			}

			// An endTime of 0 makes the data window end at the analytics timer's current time.
			calculateDTObjectsForResource(resourceId, isContainer, metrics, endTime);

			if (logger.isDebugEnabled()) {
				logger.debug("Resource=" + resourceId + ". DT Calculation finished in " + (System.currentTimeMillis() - startPorcessTime) + " ms. ");
			}
		}

		private void calculateDTObjectsForResource(Integer resourceId, boolean isContainer, Map<Long, DTMetricInfo> metrics, long endTime) {
			try {
				// A resource with a null metric map yields no DT objects and nothing is cached for
				// it.
				if ((metrics == null)) {
					return;
				}

				if (endTime == 0) {
					endTime = AnalyticsTimer.getCurrentTimeInMillis();
				}
				// calcTime is wall-clock time used only for the duration log in cacheDTObjects,
				// while endTime is the analytics time the DT objects are stamped with.
				long calcTime = System.currentTimeMillis();
				List<DTObject> dtObjects = new ArrayList<DTObject>();

				int monthsToGoBack = dtProperties.getDTProcessingMaxTimerangeInMonths();
				// startTime comes from getDateOffset applied to endTime with the configured month
				// count; every batch below reads this same window.
				long startTime = metricDataRetriever.getDateOffset(endTime, monthsToGoBack, Calendar.MONTH, true);

				int allMetricCount = metrics.size();
				if (allMetricCount > 0) {
					// These holders are filled by whichever batch contains the active-alarms and
					// all-metrics health metrics and are shared across batches; the local names
					// shadow the Integer id fields of the same names.
					MetricDataReturn activeAlarms = new MetricDataReturn();
					MetricDataReturn allMetrics = new MetricDataReturn();
					int index = 0;
					int cycle = 1;
					int processedCount = 0;
					int portioncount = (int) Math.ceil(allMetricCount / maxMetricCountToReadAtOnce) + 1;
					// Metric ids are read in batches of maxMetricCountToReadAtOnce. With a limit
					// of 100 and 250 metrics, the 100th and 200th ids trigger reads, the buffer is
					// then reallocated to 50 and the 250th id triggers the last read. With 40
					// metrics the buffer holds 40 and only the last id triggers a read.
					long[] metricID = new long[allMetricCount <= maxMetricCountToReadAtOnce ? allMetricCount : maxMetricCountToReadAtOnce];
					for (Long oMetricID : metrics.keySet()) {
						// A stop request ends the item between ids, skipping the violation index
						// and caching for this resource.
						if (DTWrapper.this.isStopped()) {
							return;
						}
						metricID[index++] = oMetricID;
						processedCount++;
						// Filling continues until the buffer is full or the last id is placed; the
						// second test is what sends the final short batch.
						if (index % maxMetricCountToReadAtOnce != 0 && processedCount != allMetricCount) {
							continue;
						}

						if (allMetricCount > maxMetricCountToReadAtOnce &&
								logger.isDebugEnabled()) {
							logger.debug(String.format("Procesing %d of %d portions of metrics for resource %d, Metric count %d", cycle, portioncount, resourceId, allMetricCount));
						}
						// The same array is refilled for the next full-size batch, so anything
						// that kept a reference to it would see the new ids.
						calculateDTObjectsForResourceMetricsPortion(resourceId, isContainer, metrics, metricID, dtObjects, startTime, endTime, activeAlarms, allMetrics);
						if (processedCount == allMetricCount) {
							break;
						} else {
							index = 0;
							cycle++;
							// Only the final batch can be shorter than the limit, so a new array
							// is allocated at most once, when the remaining count drops below it.
							int bufferSize = (cycle * maxMetricCountToReadAtOnce) <= allMetricCount ? maxMetricCountToReadAtOnce : allMetricCount - processedCount;
							if (bufferSize != maxMetricCountToReadAtOnce) {
								metricID = new long[bufferSize];
							}
						}
					}

					if (activeAlarms != null && allMetrics != null) {
						// Runs once per resource after all batches, using the alarm series
						// captured during the batch loop.
						CalculateVIndexes.getInstance().calculateViolationIndex(resourceId, endTime, activeAlarms, allMetrics);
					}

					// DT objects from every batch of this resource are stored together under its
					// id for the portion writer.
					cacheDTObjects(resourceId, dtObjects, calcTime, endTime);
				}
			} catch (Exception e) {
				// Exceptions are logged per resource, so one failing resource adds no DT objects
				// but leaves the others in the portion unaffected.
				logger.error(String.format("Exception in calculateDTObjectsForResource for resource %d. Message: %s", resourceId, e.getMessage()), e);
			}
		}

		@SuppressWarnings("javadoc")
		@Override
		public synchronized void setScheduled(boolean flag) {
			if (!flag) {
				counter.decrementAndGet();
				dtCalcNodeInfo.incrementResourceCount(1);
			}
			super.setScheduled(flag);
		}
	}

	/**
	 * Name under which this node's status record is filed in DTCalcInfo snapshots.
	 */
	final String dtWrapperName;

	/**
	 * Holds at most 10 pending resource sets for run(); add() on a full LinkedBlockingQueue throws
	 * instead of waiting.
	 */
	protected final BlockingQueue<Set<Integer>> dataQueue;

	private final InitParam initParam;
	private final DTProperties dtProperties;
	/**
	 * Single permit held for the whole of a blocking calculation; stop(true) polls it to wait for
	 * that calculation to end.
	 */
	private final Semaphore dtMutex = new Semaphore(1);

	private final PluginLoader<PluginBase> pluginLoader;
	/**
	 * Enabled plugins keyed by the id the threshold distributor assigned; the history lookups find
	 * engines here by the engine id stored in DT history.
	 */
	private final Map<Integer, PluginBase> plugins = new HashMap<Integer, PluginBase>();
	private final DTPluginStatistics pluginsStatistics = new DTPluginStatistics();
	/**
	 * Holds DT objects computed for historical lookups, keyed by metric id and the history entry's
	 * end time.
	 */
	private final LRUDTObjectCache dtObjectCache;

	/**
	 * Collects per-resource DT object lists for the current portion; pool threads add to it under
	 * its own lock, and the portion writer empties it after all items have finished.
	 */
	private final Map<Integer, DTObjectList> allDTObjects = new HashMap<Integer, DTObjectList>();

	private final ThresholdDistributorServer thresholdDistributor;
	private final DTHistoryAccessor dtHistoryAccessor;
	private final MetricDataRetriever metricDataRetriever;

	private final ThreadPool calcDTThreadPool;

	/**
	 * Status and progress record, also used as the lock for its multi-field updates and for
	 * snapshots.
	 */
	private DTCalcNodeInfo dtCalcNodeInfo;

	/**
	 * Set by stop() and cleared by finishDtCalculation and at the end of each run-loop iteration,
	 * so it affects only the calculation in progress.
	 */
	private volatile boolean stopCalculation = false;
	private boolean restartDTCalculation = false;
	private final boolean isHealthMetricsDisabled;
	private final int maxMetricCountToReadAtOnce;

	/**
	 * Attribute key ids of the health metrics, reloaded at the start of each
	 * calculateDTForResources and compared with every metric's key inside the work items.
	 */
	private Integer totalAlarmMetricId;
	private Integer activeAlarms;
	private Integer allMetrics;

	private DTObjectReadWriter dtObjectReadWriter = null;

	/**
	 * Builds all collaborators from the properties and then starts the thread as the last step, so
	 * run() never sees a field before it is set.
	 */
	public DTWrapper(String dtWrapperName,InitParam initParam, PluginLoader<PluginBase> pluginLoader, DTProperties dtProperties,
			MetricDataRetriever metricDataRetriever){
		super("DTWrapper");
		dataQueue = new LinkedBlockingQueue<Set<Integer>>(10);
		this.dtWrapperName = dtWrapperName;
		this.initParam = initParam;
		this.metricDataRetriever = metricDataRetriever;
		this.dtProperties = dtProperties;
		this.pluginLoader = pluginLoader;
		thresholdDistributor = new ThresholdDistributorServer(initParam);
		dtHistoryAccessor = new DTHistoryAccessor(initParam,metricDataRetriever);
		int dtProcessThreadCount = dtProperties.getDTProcessThreadCount();
		calcDTThreadPool = new ThreadPool(dtProcessThreadCount, "Calc DT", new LinkedBlockingQueue<Runnable>(),
				dtProperties.getDTProcessThreadPriority(), 300000);
		calcDTThreadPool.allowCoreThreadTimeOut(true);
		isHealthMetricsDisabled = dtProperties.isHealthMetricsDTEvalDisabled();
		maxMetricCountToReadAtOnce = dtProperties.getMaxMetricCountToReadAtOnce();
		dtObjectCache = new LRUDTObjectCache(dtProperties.getHistoricalDTObjectCacheSize());
		dtCalcNodeInfo = new DTCalcNodeInfo();
		dtObjectReadWriter = new DTObjectReadWriter(dtProperties.getDTHome(),dtProperties.getNumberOfDTObjectLoadThreads());
		start();
	}

	/**
	 * Serves queued requests one at a time until the stop event; each uses endTs 0, meaning the
	 * current analytics time, and no container resources.
	 */
	public void run() {
		while (!checkStopEvent()) {
			try {
				logger.debug("Listening for requests ... ");
				Set<Integer> resourceIds = dataQueue.take();
				if (resourceIds != null) {
					calculateDTForResources(resourceIds, Collections.<Integer> emptySet(), 0);
				}
			} catch (InterruptedException e) {
				//ignore
			} catch (Exception e) {
				// Other failures are logged and the loop goes on to the next request.
				logger.info("Issue Receiving tasks or responses",e);
			} finally {
				// Clearing the interrupt status and the stop flag lets an interrupt from stop()
				// end only the current request, not the next take() or the loop itself.
				Thread.interrupted();
				stopCalculation = false;
			}
		}
	}

	@Override
	public void signalStopAndWait() {
		// stop(true) runs first, so a running calculation sees the stop flag and a blocking run
		// has released the mutex before the base class stop handling and the pool shutdown.
		stop(true);
		super.signalStopAndWait();
		calcDTThreadPool.shutdownNow();
	}

	/**
	 * Interrupts this wrapper thread, not the caller, to wake run() from take(). With waitForStop
	 * it polls every 100 ms until no blocking calculation holds dtMutex; an interrupt of the
	 * waiting caller ends the wait early. The state becomes STOPPED even if nothing was running.
	 */
	public synchronized void stop(boolean waitForStop) {
		stopCalculation = true;
		interrupt();
		if (waitForStop) {
			while (dtMutex.availablePermits() == 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					logger.error("unable to wait for dt work items to be finished: " + e.getMessage(), e);
					break;
				}
			}
		}
		synchronized (dtCalcNodeInfo) {
			dtCalcNodeInfo.setState(DTCalculationControlReturnState.STOPPED);
		}
		logger.info("Stopping dt calculation");
	}

	public boolean isStopped() {
		// True when the thread's stop event is set or a stop of the current calculation was
		// requested; work items and portion loops check it between steps.
		return checkStopEvent() || stopCalculation;
	}

	/**
	 * Enqueues first, so a full queue throws before any status changes; then records the start
	 * time, the resource total and the STARTING state.
	 */
	public void startDTCalculationForResources(Set<Integer> resourceIds) {
		dataQueue.add(resourceIds);
		synchronized (dtCalcNodeInfo) {
			dtCalcNodeInfo.dtCalcStarted(System.currentTimeMillis(), resourceIds.size());
			dtCalcNodeInfo.setState(DTCalculationControlReturnState.STARTING);
		}
	}

	public void calculateDTForResources(Set<Integer> resourceIds, Set<Integer> containerResources, long endTs) {
		try {


			long time = System.currentTimeMillis();
			logger.log(CustomLogLevel.information, "Starting shard DT calculation for " + resourceIds.size() + " resources.");
			// Resets violation index state for these resources before any work item adds to it;
			// finalStoreVIndexes below stores the result after all portions.
			CalculateVIndexes.getInstance().reset(resourceIds);

			pluginsStatistics.resetAll();

			synchronized (dtCalcNodeInfo) {
				dtCalcNodeInfo.setState(DTCalculationControlReturnState.SUCCESSFULLY_STARTED);
				dtCalcNodeInfo.setTotalDTObjects(0L);
				dtCalcNodeInfo.setDtEnabledMetricsCount(0L);
			}

			// Preload the plugins at the begining of the DT calculation.
			if (initParam.standalone) {
				// Plugins are registered on demand only in standalone mode; otherwise whatever
				// registerPlugins last produced is used.
				if (getPlugins().isEmpty()) {
					registerPlugins();
				}
			}

			// Set class loader to get analytics plugin jar loaded.
			Thread.currentThread().setContextClassLoader(pluginLoader.getClassLoader());

			// Get Health Metric IDs. Required to calculate noise.
			SystemAlarmMetricIdsResult metricIdsResult = initParam.analyticsClient.getSystemAlarmMetricIds();
			// A partial failure is logged and the returned ids are used as they are; a complete
			// failure throws, which the catch below logs while the finally still finishes the run.
			if (metricIdsResult.anyFailure()) {
				String msg = metricIdsResult.formatErrorMessage("Failed to get totalAlarmMetricId, activeAlarms, allMetrics: ");
				logger.error(msg);
				if (metricIdsResult.isFailedCompletely()) {
					throw new RuntimeException(msg);
				}
			}
			// These ids must be set before constructDTWorkItems starts the work items that compare
			// against them.
			totalAlarmMetricId = metricIdsResult.totalAlarmMetricId;
			activeAlarms = metricIdsResult.activeAlarms;
			allMetrics = metricIdsResult.allMetrics;

			// Blocks until every portion has been calculated and written, or until a stop skips
			// the rest.
			constructDTWorkItems(resourceIds, containerResources, endTs);

			CalculateVIndexes.getInstance().finalStoreVIndexes();

			logger.log(CustomLogLevel.information, "Shard DT calculation is finished (resource count=" + resourceIds.size() + ")");

			if (logger.isInfoEnabled()) {
				logger.info("Overall DT calculation took " + (System.currentTimeMillis() - time));
				pluginsStatistics.logStatistics();
				CalculateVIndexes.getInstance().logStatistics();
			}

		} catch (Throwable e) {
			logger.error("Exception in calculateDynamicThresholds. Message: " + e.getMessage(), e);
		} finally {
			// Runs in every outcome, recording the finish time and turning a requested stop into
			// the STOPPED state.
			finishDtCalculation();
		}

	}


	/**
	 * Formats the status record as one tab-indented line per value, each label padded with
	 * underscores to 35 characters; start and finish times of 0 print as N/A.
	 */
	private String convertDTCalcInfoToString(DTCalcNodeInfo calcNodeInfo) {
		StringBuilder buf = new StringBuilder();
		String endl = "\r\n";
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss z");


		buf.append(StringUtils.rightPad("\tDT CALCULATION STATUS:", 35, '_')).append(calcNodeInfo.getState()).append(endl);
		buf.append(StringUtils.rightPad("\tPERCENTAGE:", 35, '_')).append(calcNodeInfo.getCalculationPercentage()).append(" % ")
			.append("( ").append(calcNodeInfo.getDTProgress().getProcessedResourcesCount()).append(" / ").append(
					calcNodeInfo.getDTProgress().getTotalResourcesCount()).append(" )").append(endl);
		buf.append(StringUtils.rightPad("\tFSDB READ TIME (ms):", 35, '_')).append(calcNodeInfo.getFsdbReadTime()).append(endl);
		buf.append(StringUtils.rightPad("\tDT OBJECT SAVE TIME (ms):", 35, '_')).append(calcNodeInfo.getDTObjectSaveTime()).append(endl);
		buf.append(StringUtils.rightPad("\tDT HISTORY SAVE TIME (ms):", 35, '_')).append(calcNodeInfo.getDTHistorySaveTime()).append(endl);
		buf.append(StringUtils.rightPad("\tDT ENABLED METRICS COUNT:", 35, '_')).append(calcNodeInfo.getDtEnabledMetricsCount()).append(endl);
		buf.append(StringUtils.rightPad("\tTOTAL DT OBJECTS:", 35, '_')).append(calcNodeInfo.getTotalDTObjects()).append(endl);
		buf.append(StringUtils.rightPad("\tLAST DT ENABLED METRICS COUNT:", 35, '_')).append(calcNodeInfo.getLastDtEnabledMetricsCount()).append(
				endl);
		buf.append(StringUtils.rightPad("\tLAST TOTAL DT OBJECTS:", 35, '_')).append(calcNodeInfo.getLastTotalDTObjects()).append(endl);
		buf.append(StringUtils.rightPad("\tLAST START TIME:", 35, '_')).append(
				calcNodeInfo.getLastStartTime() != 0 ? sdf.format(calcNodeInfo.getLastStartTime()) : "N/A").append(endl);
		buf.append(StringUtils.rightPad("\tLAST FINISH TIME:", 35, '_')).append(
				calcNodeInfo.getLastFinishTime() != 0 ? sdf.format(calcNodeInfo.getLastFinishTime()) : "N/A").append(endl);

		return buf.toString();
	}

	private void constructDTWorkItems(Set<Integer> resourceIds, Set<Integer> containerResources, long endTime) {
		// Groups resources by the storage portion their ids map to; the TreeMap makes portions run
		// in ascending portion id order, and each portion is fully computed and written before the
		// next one begins.
		TreeMap<Integer, Set<Integer>> portions = new TreeMap<Integer, Set<Integer>>();
		for (Integer resId : resourceIds) {
			Integer portionId = DTObjectReadWriter.getPortionId(resId);
			Set<Integer> portionResources = portions.get(portionId);
			if (portionResources == null) {
				portionResources = new HashSet<Integer>();
				portions.put(portionId, portionResources);
			}
			portionResources.add(resId);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Starting DT calculation for " + portions.size() + " portions.");
		}
		Integer portionIndex = 1;
		for (Entry<Integer, Set<Integer>> portion : portions.entrySet()) {
			if (isStopped()) {
				logger.debug("dt calculation is stopping, skip remaining portions");
				return;
			}
			Set<Integer> portionResourceIds = portion.getValue();
			TreeMap<Integer, Map<Long, DTMetricInfo>> metricIdsByResource = getDTEnabledMetricIdsByResources(portionResourceIds,
					isHealthMetricsDisabled);
			// Resources with no DT-enabled metrics are absent from the map, so they are counted as
			// processed here instead of by a work item; for example 50 requested resources with 45
			// returned adds 5.
			int skippedResources = portionResourceIds.size() - metricIdsByResource.size();
			if (skippedResources > 0) {
				dtCalcNodeInfo.incrementResourceCount(skippedResources);
				logger.debug("dt calculation skipped " + skippedResources + " resources.");
			}
			constructDTWorkItemsForPortionsMode(metricIdsByResource, containerResources, endTime, portionIndex);
			portionIndex++;
		}
	}

	/**
	 * Runs one portion: logs JVM memory in MB, submits one work item per resource, waits for all
	 * of them and only then writes, because pool threads keep adding to allDTObjects until their
	 * items finish.
	 */
	private void constructDTWorkItemsForPortionsMode(TreeMap<Integer, Map<Long, DTMetricInfo>> metricIdsByResource,
			Set<Integer> containerResources, long endTime, int portionIndex) {
		// printing JVM memory before construct DT work items
		Runtime rt = Runtime.getRuntime();
		long usedmemory = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
		logger.log(CustomLogLevel.information, "Used Memory(MB):" + usedmemory + " Free Mem(MB):" + (rt.freeMemory() / (1024 * 1024))
				+ " Total Mem(MB):" + (rt.totalMemory() / (1024 * 1024)) + " Max mem(MB):" + (rt.maxMemory() / (1024 * 1024)));

		if (logger.isDebugEnabled()) {
			logger.debug("Creating work items for portion=" + portionIndex);
		}
		AtomicInteger resCount = new AtomicInteger();
		createWorkItems(metricIdsByResource, containerResources, endTime, resCount);
		waitForWorkItemsToProcess(resCount);
		if (logger.isDebugEnabled()) {
			logger.debug("Work items finished for portion=" + portionIndex);
		}
		long dtObjectWriteStartTime = System.currentTimeMillis();
		// Read before writing because writeDTObjects clears the map; it counts resources that
		// produced objects, not the objects themselves.
		int allDTObjectsCount = allDTObjects.size();
		writeDTObjects(endTime, portionIndex, metricIdsByResource);
		writeDataStatisticCalculation.updateStatistics(System.currentTimeMillis() - dtObjectWriteStartTime, allDTObjectsCount);
		if (logger.isDebugEnabled()) {
			logger.debug("Save DT finished (portion=" + portionIndex + ") (resourceCount=" + metricIdsByResource.size() + ")");
		}
	}

	/**
	 * Sends the portion's DT objects to storage and to the analytics cache, logging rather than
	 * throwing on failure, then adds the portion's object and metric counts to the running totals
	 * and clears the map for the next portion. An empty map skips all of this, including the
	 * metric count of its resources.
	 */
	private void writeDTObjects(long calcTime, int portionIndex, TreeMap<Integer, Map<Long, DTMetricInfo>> metricIdsByResource) {
		if (!allDTObjects.isEmpty()) {
			PlatformResult result = initParam.dtClient.saveDTObjects(allDTObjects);
			if (result.anyFailure()) {
				logger.error(result.formatErrorMessage("Failed to save DT Objects for portion " + portionIndex + ": "));
			}
			result = initParam.analyticsClient.cacheDTObjects(allDTObjects);
			if (result.anyFailure()) {
				logger.error(result.formatErrorMessage("Failed to cache DT objects for portion " + portionIndex + ": "));
			}

			if (logger.isInfoEnabled()) {
				pluginsStatistics.logStatistics();
			}

			//generate count statistics
			long totalDTObjects = 0;
			for (DTObjectList list : allDTObjects.values()) {
				totalDTObjects += list.size();
			}
			long totalMetrics = 0;
			for (Map<Long, DTMetricInfo> metrics : metricIdsByResource.values()) {
				totalMetrics += metrics.size();
			}

			synchronized (dtCalcNodeInfo) {
				// Update DT count stats.
				dtCalcNodeInfo.setTotalDTObjects(dtCalcNodeInfo.getTotalDTObjects() + totalDTObjects);

				dtCalcNodeInfo.setDtEnabledMetricsCount(dtCalcNodeInfo.getDtEnabledMetricsCount() + totalMetrics);
			}

			//reset plugin statistics for saving statistics on portion basis
			pluginsStatistics.resetPortion();

			allDTObjects.clear();
		}
	}

	/**
	 * Writes DT objects to files and, only when that write reports success, also saves DT history;
	 * both durations are added to the status totals. The context class loader is switched to the
	 * plugin loader for the writes and restored afterwards even on failure.
	 */
	public void saveDTObjects(Map<Integer, DTObjectList> allDTObjects) {
		if (!allDTObjects.isEmpty()) {
			ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
			try {
				// Set class loader to get analytics plugin jar loaded.
				Thread.currentThread().setContextClassLoader(pluginLoader.getClassLoader());

				TimeRange tmPairHist = new TimeRange();
				TimeRange tmPairSave = new TimeRange();

				logger.info("Saving DT object to file for " + allDTObjects.size() + " resources.");
				if (dtObjectReadWriter.saveDTObjects(allDTObjects, tmPairSave)) {
					logger.info("updating Threshold Distributor");
					dtHistoryAccessor.saveDTHistory(allDTObjects, tmPairHist);
				}
				synchronized (dtCalcNodeInfo) {
					dtCalcNodeInfo.setDTHistorySaveTime(dtCalcNodeInfo.getDTHistorySaveTime() + tmPairHist.elapsedTime());
					dtCalcNodeInfo.setDTObjectSaveTime(dtCalcNodeInfo.getDTObjectSaveTime() + tmPairSave.elapsedTime());
				}
			} finally {
				// Revert back to old class loader.
				Thread.currentThread().setContextClassLoader(oldClassLoader);
			}
		}
	}

	/**
	 * Polls once per second until the counter reaches zero, logging memory every 300 polls.
	 * errorcountdown drops by one per poll and returns to 7200 whenever the counter fell since the
	 * previous poll; after 7200 polls without progress the stuck error is logged on every 300th
	 * poll. Interrupts are ignored, so only the counter ends the wait.
	 */
	private void waitForWorkItemsToProcess(AtomicInteger counter) {
		long waitCount = 0;
		// printing JVM memory while waiting for DT work items
		Runtime rt = Runtime.getRuntime();
		long lastworkcount = 0;
		long errorcountdown = 7200;
		long usedmemory = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
		logger.log(CustomLogLevel.information, "DT Queue Size:" + counter.get() + " Used Memory(MB):" + usedmemory + " Free Mem(MB):"
				+ (rt.freeMemory() / (1024 * 1024)) + " Total Mem(MB):" + (rt.totalMemory() / (1024 * 1024)) + " Max mem(MB):"
				+ (rt.maxMemory() / (1024 * 1024)));

		while (counter.get() > 0) {
			if (waitCount % 300 == 0) {
				usedmemory = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
				logger.log(CustomLogLevel.information, "DT Queue Size:" + counter.get() + " Used Memory(MB):" + usedmemory + " Free Mem(MB):"
						+ (rt.freeMemory() / (1024 * 1024)) + " Total Mem(MB):" + (rt.totalMemory() / (1024 * 1024)) + " Max mem(MB):"
						+ (rt.maxMemory() / (1024 * 1024)));
			}
			if (lastworkcount > counter.get()) {
				errorcountdown = 7200;
			}
			lastworkcount = counter.get();
			errorcountdown--;
			waitCount++;
			if (errorcountdown <= 0 && (waitCount % 300 == 0)) {
				logger.error("It appear DT Calc might be stuck, please contact support!");
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// ignore
			}
		}
		logger.log(CustomLogLevel.information, "All DT work items have been processed.");
	}

	/**
	 * Submits one item per resource in ascending id order. A stop request halts submission, while
	 * items already submitted still hold their counts and are waited for.
	 */
	private void createWorkItems(Map<Integer, Map<Long, DTMetricInfo>> portion, Set<Integer> containerResources, long endTime,
			AtomicInteger counter) {
		for (Integer resourceId : portion.keySet()) {
			if (isStopped()) {
				if (logger.isDebugEnabled()) {
					logger.debug("dt calculation is stopping, skip work item creation");
				}
				return;
			}
			Map<Long, DTMetricInfo> resMetricIds = portion.get(resourceId);
			boolean isContainer = containerResources.contains(resourceId);
			// The constructor has already incremented the counter, so a rejected submission
			// decrements it back; otherwise the wait would never reach zero.
			CalculateDTWorkItem workItem = new CalculateDTWorkItem(resourceId, isContainer, resMetricIds, endTime, counter);
			try {
				calcDTThreadPool.addWork(workItem);
			} catch (RejectedExecutionException e) {
				counter.decrementAndGet();
			}
			if (restartDTCalculation) {
				logger.warn("Already calcing. Restart not supported for now");
				restartDTCalculation = false;
			}
		}
	}

	/**
	 * A pending stop becomes the STOPPED state here and its flag is cleared, so the next
	 * calculation starts without it.
	 */
	private void finishDtCalculation() {
		logger.debug("finish dt calculation");
		synchronized (dtCalcNodeInfo) {
			dtCalcNodeInfo.dtCalcFinished(System.currentTimeMillis());

			if (stopCalculation) {
				dtCalcNodeInfo.setState(DTCalculationControlReturnState.STOPPED);
				stopCalculation = false;
			}
			logger.info("Generated overall " + dtCalcNodeInfo.getTotalDTObjects() + " dt objects");
			logger.log(CustomLogLevel.information, "DT Calculation info " + convertDTCalcInfoToString(dtCalcNodeInfo));
		}
	}

	public PluginLoader<PluginBase> getPluginLoader() {
		return pluginLoader;
	}

	/**
	 * Loads plugin classes from the directory named by the DT_PLUGINS_HOME system property; a
	 * failed load is only logged and the loader is still returned.
	 */
	public static PluginLoader<PluginBase> loadPlugins() {
		logger.log(CustomLogLevel.information, "Loading DT plugins...");

		PluginLoader<PluginBase> pluginLoader = new PluginLoader<PluginBase>("DT_OBJECT_CLASS");
		if (!pluginLoader.loadPlugins(System.getProperty("DT_PLUGINS_HOME"))) {
			logger.info("No any DT plugins loaded.");
		}

		return pluginLoader;
	}

	/**
	 * Rebuilds the enabled plugin map and its statistics from scratch. A plugin needs an id from
	 * the threshold distributor, and an exception or -1 skips it. A missing dtPlugin property for
	 * its key defaults to true and is written back. Returns true if at least one plugin was
	 * enabled.
	 */
	public boolean registerPlugins() {
		boolean bReturn = false;

		plugins.clear();
		pluginsStatistics.clear();
		for (PluginBase plugin : pluginLoader.getPlugins()) {
			Integer id;
			try {
				id = getPluginID(plugin);
			} catch (Exception e) {
				logger.error("Couldn't take plugin id for plugin by key " + plugin.getKey() + " the reason is " + e.getMessage(), e);
				continue;
			}
			if (id == -1) {
				logger.error("Couldn't take plugin id for plugin by key " + plugin.getKey());
				continue;
			}

			String propValue = dtProperties.getProperties().getString("dtPlugin" + plugin.getKey(), null);
			if (propValue == null) {
				propValue = "true";
				dtProperties.getProperties().setProperty("dtPlugin" + plugin.getKey(), propValue);
			}

			try {
				// parseBoolean does not throw: only "true", in any letter case, enables the
				// plugin, and any other value disables it without a log.
				Boolean b = Boolean.parseBoolean(propValue);
				if (b) {
					plugin.setId(id);
					plugins.put(id, plugin);
					pluginsStatistics.addPlugin(id, plugin.getKey());
				}
			} catch (Exception exception) {
				logger.error("Property value for dtPlugin" + plugin.getKey() + " should be true or false", exception);
			}
		}

		if (plugins.size() > 0) {
			bReturn = true;
		} else {
			logger.info("No any analytics plugins found");
		}

		return bReturn;
	}

	/**
	 * Asks the threshold distributor for the id that matches the plugin's key, type, subtype and
	 * localized names; registerPlugins treats -1 as no id.
	 */
	private Integer getPluginID(PluginBase plugin) {
		return thresholdDistributor.getPluginID(plugin.getKey(), plugin.getType(), plugin.getSubtype(), plugin.getLocalizedNames());
	}

	private Set<Integer> getDTEnabledResources(Boolean monitored) {
		return thresholdDistributor.getDTEnabledResources(monitored);
	}

	/**
	 * Copying into a TreeMap makes work items go out in ascending resource id order.
	 */
	private TreeMap<Integer, Map<Long, DTMetricInfo>> getDTEnabledMetricIdsByResources(Set<Integer> resourceIds, boolean isHealthMetricsDisabled) {
		Map<Integer, Map<Long, DTMetricInfo>> map = thresholdDistributor.getDTEnabledMetricIdsByResources(resourceIds, isHealthMetricsDisabled);
		return new TreeMap<Integer, Map<Long, DTMetricInfo>>(map);
	}

	/**
	 * Runs a full calculation on the calling thread, holding dtMutex so stop(true) can wait for
	 * it. ERROR is returned only when something escapes, such as an interrupt while acquiring the
	 * mutex; SUCCESSFULLY_STARTED is returned after the calculation has already ended, whether or
	 * not it failed inside.
	 */
	public DTCalculationControlReturnState startDTCalculationBlocking(long currentTs) {
		long time = System.currentTimeMillis();
		logger.info("Blocking DT Calculation Started");
		boolean acquired = false;
		try {
			dtMutex.acquire();
			acquired = true;
			calculateDynamicThresholds(currentTs);
		} catch (Throwable e) {
			logger.error("Exception in startDTCalculationThread. Message: " + e.getMessage(), e);
			return DTCalculationControlReturnState.ERROR;
		} finally {
			if (acquired) {
				dtMutex.release();
			}
		}
		logger.info("DT Calculation took " + (System.currentTimeMillis() - time));
		return DTCalculationControlReturnState.SUCCESSFULLY_STARTED;
	}

	/**
	 * Calculates for every DT-enabled resource, limited to monitored ones when configured. The
	 * Geode socket policy call gives this thread its own sockets for the run, and the finally
	 * releases them in every outcome.
	 */
	private void calculateDynamicThresholds(long endTs) {
		try {
			DistributedSystem.setThreadsSocketPolicy(false);
			long time = System.currentTimeMillis();
			logger.log(CustomLogLevel.information, "Starting DT calculation.");

			boolean onlyMonitoring = dtProperties.isMonitoringResourcesOnly();
			Set<Integer> resourceIds = getDTEnabledResources(onlyMonitoring);
			logger.log(CustomLogLevel.information, "Processing " + resourceIds.size() + " resources.");

			calculateDTForResources(resourceIds, Collections.<Integer> emptySet(), endTs);

			if (isStopped()) {
				logger.debug("dt calculation is stopping");
				return;
			}

			logger.log(CustomLogLevel.information, "DT calculation is finished.");

			if (logger.isInfoEnabled()) {
				logger.info("Overall DT calculation took " + (System.currentTimeMillis() - time));
			}

		} catch (Throwable e) {
			logger.error("Exception in calculateDynamicThresholds. Message: " + e.getMessage(), e);
		} finally {
			DistributedSystem.releaseThreadsSockets();
		}
	}

	public Set<Integer> getDTEnabledResources() {
		boolean onlyMonitoring = dtProperties.isMonitoringResourcesOnly();
		Set<Integer> resourceIds = getDTEnabledResources(onlyMonitoring);
		return resourceIds;
	}

	/**
	 * Called from pool threads, hence the lock on allDTObjects. An empty list stores nothing, a
	 * later call for the same resource in a portion replaces the earlier list, and dtTime becomes
	 * the list's time stamp.
	 */
	public void cacheDTObjects(int resourceId, List<DTObject> dtObjects, long calcTime, long dtTime) {
		if (dtObjects != null) {
			if (!dtObjects.isEmpty()) {
				try {
					DTObjectList dtObjectsList = new DTObjectList(dtTime, dtObjects);
					synchronized (allDTObjects) {
						allDTObjects.put(resourceId, dtObjectsList);
					}
				} catch (Exception e) {
					logger.error("Failed to save DT objects: " + e.getMessage(), e);
				}
			}
			logger.debug("DT calculation for resource " + resourceId + " took " + (System.currentTimeMillis() - calcTime));
		} else {
			logger.error("Could not save DT objects, dtObject list is null.");
		}
	}

	/**
	 * Reads one batch of metric ids over the given window and appends DT and noise objects for
	 * them to dtObjects, also copying the two health alarm series into the holders passed in.
	 */
	private void calculateDTObjectsForResourceMetricsPortion(Integer resourceId, boolean isContainer, Map<Long, DTMetricInfo> metrics, long[] metricID, List<DTObject> dtObjects, long dtStartTime, long dtEndTime,
			MetricDataReturn activeAlarmsData, MetricDataReturn allMetricsData) {

		TimeRange tmPair = new TimeRange();
		Map<Long, DataPointBundle> mdrm = metricDataRetriever.getDataPointsForDT(resourceId, metricID, dtStartTime, dtEndTime, tmPair);

		// Points across all three lists of each bundle are counted for the read statistics.
		int dataPointCount = 0;
		for (DataPointBundle dataPointBundle : mdrm.values()) {
			if (dataPointBundle.dpListAbnormality != null) {
				dataPointCount += dataPointBundle.dpListAbnormality.length();
			}
			if (dataPointBundle.dpListDTHistory != null) {
				dataPointCount += dataPointBundle.dpListDTHistory.length();
			}
			if (dataPointBundle.dpListRegular != null) {
				dataPointCount += dataPointBundle.dpListRegular.length();
			}
		}

		dataReadStatisticCalculation.updateStatistics(tmPair.elapsedTime(), dataPointCount);

		synchronized (dtCalcNodeInfo) {
			// The read time is divided by the configured pool thread count, with max guarding a
			// count of 0; for example an 800 ms read with 4 threads adds 200 ms.
			int threadCount = Math.max(1, dtProperties.getDTProcessThreadCount());
			dtCalcNodeInfo.setFsdbReadTime(dtCalcNodeInfo.getFsdbReadTime() + tmPair.elapsedTime() / threadCount);
		}

		long dtCalculationStartTime = System.currentTimeMillis();
		if (mdrm != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Calculating DT objects for " + mdrm.size() + " metrics for resId=" + resourceId);
			}

			final DTCalculator dtCalc = new DTCalculator(plugins.values(), dtProperties.getDTCalcConfig(), pluginsStatistics);
			for (Entry<Long, DataPointBundle> entry : mdrm.entrySet()) {
				final DataPointBundle dpBundle = entry.getValue();
				final Long metricId = entry.getKey();
				final int attrKeyId = CommonUtils.getAttributeKeyId(metricId);

				DataPointList dpList = dpBundle.dpListRegular;
				DataPointList dpListDTHistory = dpBundle.dpListDTHistory;
				DataPointList dpListAbnormality = dpBundle.dpListAbnormality;

				// For instance, an abnormality list of 9 points reaches the calculator as null.
				if (dpListAbnormality != null && dpListAbnormality.length() < 10) {
					// too few abnormality points to be used
					dpListAbnormality = null;
				}

				// Metrics with no regular data get neither a DT nor a noise object.
				if (dpList != null && dpList.length() > 0) {

					// The two health series are captured for CalculateVIndexes even when DT for
					// them is disabled, because the copy happens before the skip.
					if (attrKeyId == activeAlarms) {
						activeAlarmsData.setTimeStamp(dpList.getTimeStamps());
						activeAlarmsData.setValue(dpList.getValues());
						// Skip DT calculation when this health metric turned off
						if (isHealthMetricsDisabled) {
							continue;
						}
					} else if (attrKeyId == allMetrics) {
						allMetricsData.setTimeStamp(dpList.getTimeStamps());
						allMetricsData.setValue(dpList.getValues());
						// Skip DT calculation when this health metric turned off
						if (isHealthMetricsDisabled) {
							continue;
						}
					}

					boolean calculateDT = true;
					boolean calculateNoise = false;

					// For the total-alarms metric noise is always computed and DT only when health
					// metrics are enabled; every other metric gets DT only.
					if (attrKeyId == totalAlarmMetricId) {
						// We will calculate noise for this health metric.
						calculateNoise = true;
						// Skip DT calculation when this health metric turned off
						if (isHealthMetricsDisabled) {
							logger.debug(String.format("Skip DT calculation for resource %d, attr key %d", resourceId, attrKeyId));
							calculateDT = false;
						}
					}

					if (!calculateDT && !calculateNoise) {
						continue;
					}

					// The DT info is the entry from the resource's own metric map, so an engine id
					// set below stays on that entry.
					DTMetricInfo metricInfoDT = calculateDT ? metrics.get(metricId) : null;
					DTMetricInfo metricInfoNoise = calculateNoise ? new DTMetricInfo(DTSubtype.noise, null) : null;

					// The last DT history value is decoded into the engine ids used before for
					// this metric; only a positive id replaces the one already in the info.
					if (dpListDTHistory != null && dpListDTHistory.length() > 0) {
						double value = dpListDTHistory.getValues()[dpListDTHistory.length() - 1];
						DTEngineIdList engineIds = new DTEngineIdList(value);
						if (metricInfoDT != null) {
							int engineId = engineIds.getEngineId(DTType.dt);
							if (engineId > 0) {
								metricInfoDT.engineId = engineId;
							}
						}
						if (metricInfoNoise != null) {
							int engineId = engineIds.getEngineId(DTType.noise);
							if (engineId > 0) {
								metricInfoNoise.engineId = engineId;
							}
						}
					}

					// Calculate Noise.
					if (metricInfoNoise != null) {
						if (logger.isDebugEnabled()) {
							logger.debug(String.format("Calculating Noise using %d data points for resource %d, attr key %d.", dpList.length(), resourceId, attrKeyId));
						}
						tmPair.startTime = System.currentTimeMillis();
						boolean succeeded = dtCalc.calculateDTObject(resourceId, attrKeyId, metricInfoNoise, dpList, dpListAbnormality, dtObjects, dtEndTime);
						// A failed calculation records zero elapsed time; a metric getting both
						// noise and DT records two timing entries.
						tmPair.endTime = succeeded ? System.currentTimeMillis() : tmPair.startTime;
						synchronized (dtCalcNodeInfo) {
							dtCalcNodeInfo.getTimeInfoList().update(new DTCalcNodeInfo.DTTimeInfo(resourceId, attrKeyId, tmPair.elapsedTime()));
						}
					}

					// Calculate DT.
					if (metricInfoDT != null) {
						if (logger.isDebugEnabled()) {
							logger.debug(String.format("Calculating DT using %d data points for resource %d, attr key %d.", dpList.length(), resourceId, attrKeyId));
						}
						tmPair.startTime = System.currentTimeMillis();
						boolean succeeded = dtCalc.calculateDTObject(resourceId, attrKeyId, metricInfoDT, dpList, dpListAbnormality, dtObjects, dtEndTime);
						tmPair.endTime = succeeded ? System.currentTimeMillis() : tmPair.startTime;
						synchronized (dtCalcNodeInfo) {
							dtCalcNodeInfo.getTimeInfoList().update(new DTCalcNodeInfo.DTTimeInfo(resourceId, attrKeyId, tmPair.elapsedTime()));
						}
					}
				}
			}
		}
		// mdrm.size() is the number of metrics handled in this batch, recorded together with the
		// analysis duration.
		dtAnalyseStatisticCalculation.updateStatistics(System.currentTimeMillis() - dtCalculationStartTime, mdrm==null ? 0 : mdrm.size());
	}

	/**
	 * Builds future threshold points: length is the number of whole repeat intervals between the
	 * two times, and the first point sits one interval after entDataPointTimeStamp. For example,
	 * one hour apart with a 5-minute repeat gives 12 points at 5, 10, up to 60 minutes. One
	 * interval or less returns null, and a zero repeat throws, is logged and returns null.
	 */
	public DataPointList retrievePredictiveThresholds(long entDataPointTimeStamp, long endTime, long repeatTimeInMinutes,
			DTObject dtObject) {
		try {
			if (dtObject == null) {
				return null;
			}

			int length = (int) ((endTime - entDataPointTimeStamp) / (repeatTimeInMinutes * 60 * 1000));

			if (length <= 1) {
				return null;
			}

			DataPointList secondDpList = new DataPointList(new long[length], new double[length]);
			DataPoint dp = secondDpList.begin();
			long timeStamp = entDataPointTimeStamp;
			for (long i = 0; i < length && dp.next(); i++) {
				timeStamp += (repeatTimeInMinutes * 60 * 1000);
				dp.setTimeStamp(timeStamp);
				Threshold t = dtObject.getValidThreshold(timeStamp);
				// Points without a valid threshold keep only their time stamp.
				if (t != null) {
					dp.setThreshold(t.getMinThreshold(), t.getMaxThreshold());
				}
			}

			return secondDpList;
		} catch (Exception exception) {
			logger.error("Cought exception retrieve DT future values: " + exception.getMessage(), exception);
		}
		return null;
	}

	/**
	 * Returns the DT object for a metric as of one history entry. On a cache miss it computes it
	 * with that entry's plugin over the configured months of data ending at dataEndTime. Only
	 * non-null results are stored, so a null result is computed again next time; date is used only
	 * in log text.
	 */
	private DTObject populateDTObjectCache(DataPointList dpList, Date date, long dataEndTime, DTHistory dthistory, PluginBase pluginBase, Integer resId, Integer attrKeyId, long metricId) {
		DTObject dtObject = dtObjectCache.getDTObject(metricId, dataEndTime);

		if (dtObject == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Calcing DT up to " + date + " by analytics engine ID=" + dthistory.getEngineId() + " for attrKeyId=" + attrKeyId);
			}
			int monthsToGoBack = dtProperties.getDTProcessingMaxTimerangeInMonths();
			long dataStartTime = metricDataRetriever.getDateOffset(dataEndTime, monthsToGoBack, Calendar.MONTH, true);
			DataPointList dataSubList = dpList.getDataForTimeRange(dataStartTime, dataEndTime);
			PluginParam param = new PluginParam(resId, attrKeyId, dataSubList, dtProperties.getDTCalcConfig().dtCalcTimeout);
			dtObject = pluginBase.calculateDT(param);
			if (dtObject != null) {
				dtObjectCache.putDTObject(metricId, dataEndTime, dtObject);
				if (logger.isDebugEnabled()) {
					logger.debug("Caching DTObeject for attrId=" + attrKeyId + " for time " + date);
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("DTobject is null for attrId=" + attrKeyId);
				}
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Found in cache for attrId=" + attrKeyId + " for time " + date);
			}
		}
		return dtObject;
	}

	/**
	 * Fills dpList with thresholds from each DT history entry in the range. Each entry supplies
	 * thresholds from its own time, raised to startTime, up to the time of the entry listed before
	 * it; the first entry reaches endTime + 1. With endTime 1000, startTime 600 and entries at 800
	 * and 500, the first fills 800 to 1001 and the second 600 to 800. Returns the first object
	 * produced, or null.
	 */
	public DTObject retrieveHistoricalThresholds(long metricId, DataPointList dpList, long startTime, long endTime, DTType dtType) {
		Integer resId = CommonUtils.getResourceId(metricId);
		Integer attrKeyId = CommonUtils.getAttributeKeyId(metricId);
		Date date = null;

		// date exists only with info logging on, and the later setTime runs under the same check,
		// so it is not touched while null.
		if (logger.isInfoEnabled()) {
			date = new Date(startTime);
			if (logger.isDebugEnabled()) {
				logger.debug("Retrieve DT Objects based on database for resID=" + resId + " attrId=" + attrKeyId + " start -> end "
						+ date + " -> " + new Date(endTime));
			}
		}

		try {
			if (dpList != null && dpList.length() > 0) {
				List<DTHistory> list = dtHistoryAccessor.getDTHistory(resId, attrKeyId, startTime, endTime, dtType);
				long finishTime = endTime + 1;
				DTObject currentDtObject = null;
				long dataEndTime = 0; // initial will make NOT EQUAL to the first item in the history's timestamp
				for (DTHistory dthistory : list) {
					assert (dthistory.getDTType() == dtType);

					if (dataEndTime == dthistory.getTimeUtc()) { //skip the same dt history for the given attribute key for different cycle
						continue;
					}
					dataEndTime = dthistory.getTimeUtc();
					// An entry whose engine is not registered fills nothing, yet finishTime still
					// moves to its time, so that span keeps no thresholds.
					PluginBase pluginBase = plugins.get(dthistory.getEngineId());
					if (pluginBase == null) {
						if (logger.isInfoEnabled()) {
							logger.info("Unable to load instance of analytics engine " + dthistory.getEngineId());
						}
						// even it is null, try next one
					} else {
						if (logger.isInfoEnabled()) {
							date.setTime(dataEndTime);
						}

						DTObject dtObject = populateDTObjectCache(dpList, date, dataEndTime, dthistory, pluginBase, resId, attrKeyId,
								metricId);

						// Do not fetch thresholds before the requested start time
						if (dataEndTime < startTime) {
							dataEndTime = startTime;
						}

						if (dtObject != null) {
							dtObject.getThresholds(dpList, dataEndTime, finishTime);
							// Only the first object found, from the earliest listed entry that
							// produced one, is returned.
							if (currentDtObject == null) {
								currentDtObject = dtObject;
							}
						}
					}
					finishTime = dthistory.getTimeUtc();
				}
				return currentDtObject;
			}
		} catch (Exception e) {
			logger.info("Can not get DataPointList for resourceID=" + resId + ", attrKeyID=" + attrKeyId + ". The reason is "
					+ e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Uses only the latest history entry for the metric and fills dpList between startTime and
	 * endTime, passing null in place of either one when it is 0. Returns null when there is no
	 * data, no history, no registered engine or no DT object.
	 */
	public DTObject retrieveLastHistoricalThreshold(long metricId, DataPointList dpList, long startTime, long endTime, DTType dtType) {
		Integer resId = CommonUtils.getResourceId(metricId);
		Integer attrKeyId = CommonUtils.getAttributeKeyId(metricId);
		Date date = null;

		// date exists only with debug logging, matching the guard on setTime below.
		if (logger.isDebugEnabled()) {
			date = new Date(startTime);
			logger.debug("Retrieve last DT Object based on database for resID=" + resId + " attrId=" + attrKeyId + " start -> end "
					+ date + " -> " + new Date(endTime));
		}

		try {
			if (dpList != null && dpList.length() > 0) {
				// We need only the last DT History.
				DTHistory dthistory = dtHistoryAccessor.getLastDTHistory(resId, attrKeyId, dtType);
				if (dthistory == null) {
					return null;
				}

				long dataEndTime = dthistory.getTimeUtc();
				PluginBase pluginBase = plugins.get(dthistory.getEngineId());
				if (pluginBase == null) {
					if (logger.isInfoEnabled()) {
						logger.info("Unable to load instance of analytics engine " + dthistory.getEngineId());
					}
					return null;
				}

				if (logger.isDebugEnabled()) {
					date.setTime(dataEndTime);
				}

				DTObject dtObject = populateDTObjectCache(dpList, date, dataEndTime, dthistory, pluginBase, resId, attrKeyId,
						metricId);

				if (dtObject == null) {
					return null;
				}

				// Fetch the thresholds.
				dtObject.getThresholds(dpList, startTime == 0 ? null : startTime, endTime == 0 ? null : endTime);
				return dtObject;
			}
		} catch (Exception e) {
			logger.info("Can not get DataPointList for resourceID=" + resId + ", attrKeyID=" + attrKeyId + ". The reason is "
					+ e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Computes a DT object for each attribute's data with a single plugin and returns them by
	 * attribute key; null lists and null results are left out, and whatever was built before a
	 * failure is returned.
	 */
	public Map<Integer, DTObject> calculataeDTForResourceMetrics(int resourceId, Map<Integer, DataPointList> mapDataPointList,
			DTType dtType, String bestPlugin) {
		Map<Integer, DTObject> dtMap = new HashMap<Integer, DTObject>();

		try {
			if (mapDataPointList != null && mapDataPointList.size() > 0) {
				if (logger.isDebugEnabled()) {
					logger.debug("calculate DT Objects for resID=" + resourceId + " attrId count" + mapDataPointList.size());
				}

				PluginBase bestPluginBase = null;
				// With dtType set, only plugins of that type qualify: the first one is used when
				// bestPlugin is null, otherwise the one whose key matches, or else the last
				// qualifying plugin seen. Without dtType, the first plugin matching bestPlugin is
				// used, or the first plugin when it is null; a name matching nothing leaves no
				// plugin. Iteration follows HashMap order.
				for (PluginBase pluginBase : plugins.values()) {
					if (dtType != null) {
						if (dtType != pluginBase.getType()) {
							continue;
						}

						bestPluginBase = pluginBase;
						if (bestPlugin != null && !bestPlugin.equalsIgnoreCase(pluginBase.getKey())) {
							continue;
						}
						break;
					}
					if (bestPlugin != null && !bestPlugin.equalsIgnoreCase(pluginBase.getKey())) {
						continue;
					}

					bestPluginBase = pluginBase;
					break;
				}

				if (bestPluginBase != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("will be used plugin with key " + bestPluginBase.getKey());
					}

					for (Integer attrKeyId : mapDataPointList.keySet()) {
						DataPointList dpl = mapDataPointList.get(attrKeyId);
						if (dpl != null) {
							PluginParam param = new PluginParam(resourceId, attrKeyId, dpl, dtProperties.getDTCalcConfig().dtCalcTimeout);
							DTObject dtObject = bestPluginBase.calculateDT(param);
							if (dtObject != null) {
								dtMap.put(attrKeyId, dtObject);
							} else {
								if (logger.isDebugEnabled()) {
									logger.debug("dtObject is null for attrKeyId=" + attrKeyId);
								}
							}
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("skipping...  data point list is null for attrKeyId=" + attrKeyId);
							}
						}
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("plugin with type " + dtType + " does not exist");
					}
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("DataPointList map is empty");
				}
			}
		} catch (Exception e) {
			logger.info("Can not execute calculataeDTForResourceMetrics for resourceID=" + resourceId + ". The reason is "
					+ e.getMessage(), e);
		}

		return dtMap;
	}

	public Collection<PluginBase> getPlugins() {
		return plugins.values();
	}

	public PluginBase getPlugin(Integer pluginId) {
		return plugins.get(pluginId);
	}

	/**
	 * Registers plugins on demand in standalone mode and sets the plugin class loader on the
	 * calling thread, where it is left in place, before reading the stored DT objects for the
	 * given resources and metrics.
	 */
	public DTObjectsResult preloadDTObjects(Map<Integer, Set<Integer>> resourceAvailableMetrics, PlatformTracer tracer) {
		long time = System.currentTimeMillis();
		int resourceCount = resourceAvailableMetrics.size();
		if (logger.isInfoEnabled()) {
			logger.info("Preload DTObjects started (resource count=" + resourceCount + ") ...");
		}

		// Register the plugins if none are registered yet.
		if (initParam.standalone) {
			if (getPlugins().isEmpty()) {
				registerPlugins();
			}
		}

		// Set class loader to get analytics plugin jar loaded.
		Thread.currentThread().setContextClassLoader(pluginLoader.getClassLoader());

		Map<Integer, Collection<DTObject>> dtObjects = dtObjectReadWriter.preloadDTObjects(resourceAvailableMetrics);

		DTObjectsResult result = new DTObjectsResult(dtObjects);
		result.setTracer(tracer);

		if (logger.isInfoEnabled()) {
			logger.info("Preload DTObjects finished in " + (System.currentTimeMillis() - time) + "ms. (resource count=" + resourceCount + ")");
		}
		return result;

	}

	public void clearDTObjectsCache() {
		dtObjectReadWriter.disableCache();
	}

	public void enableDTObjectsCache() {
		dtObjectReadWriter.enableCache();
	}


	/**
	 * The snapshot is built under the status lock so its fields agree with one another; the time
	 * info list and node record in it are new objects constructed from the current ones.
	 */
	public DTCalcInfo getDTCalcInfo() {
		synchronized (dtCalcNodeInfo) {
			return createDTCalcInfo();
		}
	}

	private DTCalcInfo createDTCalcInfo() {
		DTCalcInfo dtCalcInfo = new DTCalcInfo();
		dtCalcInfo.setState(dtCalcNodeInfo.getState());
		dtCalcInfo.getDTProgress().setProcessed(dtCalcNodeInfo.getDTProgress());
		dtCalcInfo.setStartTime(dtCalcNodeInfo.getStartTime());
		dtCalcInfo.setLastStartTime(dtCalcNodeInfo.getLastStartTime());
		dtCalcInfo.setLastFinishTime(dtCalcNodeInfo.getLastFinishTime());
		dtCalcInfo.setFsdbReadTime(dtCalcNodeInfo.getFsdbReadTime());
		dtCalcInfo.setDTObjectSaveTime(dtCalcNodeInfo.getDTObjectSaveTime());
		dtCalcInfo.setDTHistorySaveTime(dtCalcNodeInfo.getDTHistorySaveTime());
		dtCalcInfo.setTimeInfoList(new DTCalcNodeInfo.DTTimeInfoList(dtCalcNodeInfo.getTimeInfoList()));
		dtCalcInfo.setLastTotalDTObjects(dtCalcNodeInfo.getLastTotalDTObjects());
		dtCalcInfo.setTotalDTObjects(dtCalcNodeInfo.getTotalDTObjects());
		dtCalcInfo.setLastDtEnabledMetricsCount(dtCalcNodeInfo.getLastDtEnabledMetricsCount());
		dtCalcInfo.setDtEnabledMetricsCount(dtCalcNodeInfo.getDtEnabledMetricsCount());
		// The node record is filed under dtWrapperName.
		dtCalcInfo.putCalcNodeInfo(dtWrapperName, new DTCalcNodeInfo(dtCalcNodeInfo));
		return dtCalcInfo;
	}
}
