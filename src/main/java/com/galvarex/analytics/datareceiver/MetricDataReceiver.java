/*
 * Pulls forward data from the locally primary entries of a Gemfire region on its own thread,
 * processes it oldest collection time first and removes each handled entry from the region. Leaf
 * resources go straight to a threshold-checker pool, parent resources (local depth above zero) are
 * held for a parent pass, and store-only data is written to FSDB. The parent pass runs on this
 * same thread inside ParentResourceProcessingManager. An external caller can drive it level by
 * level through the start, process and finish methods, or it is forced after two minutes without a
 * trigger. Backpressure pauses intake while the pool queue is large, and meters feed
 * getStatisticInfo.
 */
package com.galvarex.analytics.datareceiver;

import com.codahale.metrics.Meter;
import com.galvarex.alive.availability.ThresholdDegradationAvailabilityChecker;
import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.MessageEvent;
import com.galvarex.alive.common.rmi.AnalyticsControlClient;
import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.alive.common.util.SyncEvent;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.ThresholdCheckerThreadPool;
import com.galvarex.analytics.ThresholdCheckerWorkItem;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.ProcessParentResourcesResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.fsdb.FsdbClient;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.geode.cache.CacheClosedException;
import org.apache.geode.distributed.DistributedSystem;
import org.apache.geode.distributed.DistributedSystemDisconnectedException;
import org.apache.log4j.Logger;

/**
 * Runs as a BaseThread whose body is run; the thread ends on a stop signal, a closed cache, an
 * interrupted error back-off or loss of membership in the distributed system.
 */
public class MetricDataReceiver extends BaseThread {
	//----------------------------------------------------------------------------
	// define constants
	//----------------------------------------------------------------------------
		
	public static final int RECEIVE_TIMEOUT_MSECS = 500;	// for gemfire
	
	//----------------------------------------------------------------------------
	// define fields
	//----------------------------------------------------------------------------
	private static final Logger logger = Logger.getLogger(MetricDataReceiver.class.getName());
	protected GemfireCommunicator gemfire = null;
	/**
	 * Set by onEntryAdded to wake run's idle wait early; starts unset.
	 */
	protected final SyncEvent entryAddedEvent = new SyncEvent(false);

	private final ThresholdCheckerThreadPool	thresholdThreadPool;
	private final ThresholdDegradationAvailabilityChecker thresholdAvalibalityChecker;
	/**
	 * Hysteresis for backpressure: once the queue exceeds Max, processObservations blocks until it
	 * is at or below Min, so intake does not stall and resume on every single item.
	 */
	private final int							thresholdWorkItemsCountMin;
	private final int							thresholdWorkItemsCountMax;
	
	/**
	 * When true, every item is saved to FSDB and none is threshold-checked, whatever the item's
	 * own store-only flag says.
	 */
	private boolean isStoreDataOnly;
	/**
	 * Age limit in milliseconds, compared against now minus an item's collection time, beyond
	 * which DT checking is marked disabled.
	 */
	private long dtDisableTime;
	/**
	 * Volatile so that callers of isDTDisabled on other threads see the value last written by the
	 * receiver thread.
	 */
	private volatile boolean isDtDisabled;
	
	/**
	 * Cycle stamped onto threshold work items; copied from the manager's cycle at the start of
	 * each parent pass.
	 */
	private long cycleNumber = 0;
	
	/**
	 * Parent forward data held since the last parent pass; moved into depthGroupedMap and cleared
	 * by constructParentResourcesDepthMap.
	 */
	private final List<ForwardData> containerCycleDataList = new ArrayList<>();
	
	/**
	 * TreeMap ordering makes the first key the lowest pending depth and the last key the deepest,
	 * which becomes maxDepth.
	 */
	private TreeMap<Integer, List<ForwardData>> depthGroupedMap = new TreeMap<Integer, List<ForwardData>>();
	
	private ParentResourceProcessingManager manager = new ParentResourceProcessingManager();
	
	private Meter receivedResourceCount  = AnalyticsMain.metricRegistry.meter("ReceivedResourceCount");
	/**
	 * The Last fields hold the meter totals at the last resetting call of getStatisticInfo, which
	 * reports the difference.
	 */
	private volatile long receivedResourceCountLast = 0;
	private Meter receivedMetricCount  = AnalyticsMain.metricRegistry.meter("ReceivedMetricCount");
	private volatile long receivedMetricCountLast = 0;

	//----------------------------------------------------------------------------
	// define constructors
	//----------------------------------------------------------------------------
	
	public MetricDataReceiver(String name, FsdbClient fsdbClient, GemfireCommunicator gemfire) {
		super(name);
		this.gemfire = gemfire;
		// All tuning comes from the global analytics configuration, so AnalyticsMain.analytics
		// must be set up before this receiver is built.
		AnalyticsConfiguration analyticsConfig = AnalyticsMain.analytics.getAnalyticsConfiguration();
		int thresholdThreadCount = analyticsConfig.getThresholdProcessThreadCount();
		this.thresholdWorkItemsCountMin = analyticsConfig.getMinThresholdWorkItemsCount();
		this.thresholdWorkItemsCountMax = analyticsConfig.getMaxThresholdWorkItemsCount();
		this.isStoreDataOnly = analyticsConfig.isStoreDataOnly();
		this.dtDisableTime = analyticsConfig.getDTDisableTime();
		this.thresholdThreadPool = new ThresholdCheckerThreadPool(thresholdThreadCount);
		this.thresholdAvalibalityChecker = new ThresholdDegradationAvailabilityChecker();
	}

	//----------------------------------------------------------------------------
	// define methods
	//----------------------------------------------------------------------------
	
	public GemfireCommunicator getGemfireCommunicator() {
		return this.gemfire;
	}
	
	public void run() {
		// Reused across loop turns as scratch space by doRun, which clears it at the end of each
		// call.
		SortedMap<Long, String> localPrimaryDataSortedMap = new TreeMap<Long, String>();
		
		// Sets this thread's socket policy before any region access; releaseThreadsSockets after
		// the loop frees what the thread holds.
		DistributedSystem.setThreadsSocketPolicy(false);
		while (!checkStopEvent()) {
			try {
				Map<String, ForwardData> localPrimaryData = null;
				
				// Polls until data arrives, a stop is requested or a parent trigger is pending; an
				// empty poll sleeps on entryAddedEvent for at most RECEIVE_TIMEOUT_MSECS.
				do {
					logger.debug("Listening for metrics ... ");
					localPrimaryData = gemfire.getLocalPrimaryForwardData();					
					if (localPrimaryData.size() == 0) {
						entryAddedEvent.waitForEvent(RECEIVE_TIMEOUT_MSECS);
					}
				} while (!checkStopEvent() && localPrimaryData.size() == 0 && !isParentsProcessingTriggered());
				// the local parent pass, when triggered or when no trigger came for two minutes
				manager.processLocalParentResources();
				
				// doRun returns at once while a trigger is pending, so parent work takes
				// precedence over fresh data.
				doRun(localPrimaryData, localPrimaryDataSortedMap);
			}
			catch (DistributedSystemDisconnectedException e) {
				logger.error("This member has been kicked out of distributed system. Restarting analytics to rejoin. " + e.getMessage(), e);
				DistributedSystem.releaseThreadsSockets();
				// The process exits with status -1; the break matters only if exitSystem returns.
				PlatformEnvironment.exitSystem(-1);
				break;
			}
			catch (CacheClosedException e) {
				logger.error("Gemfire cache was closed from outside. Stopping the thread", e);
				// A closed cache ends only this thread, not the process; sockets are still
				// released and cleanup still runs after the loop.
				break;
			}
			catch (Exception e) {
				String msg = "Error occurred when receiving metric data: " + ExceptionUtils.getMessage(e);
				logger.error(msg, e);

				// Wait to reduce cpu util in an infinite loop.
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ie) {
					break; // analytics is shutting down
				}
			}
		}
		DistributedSystem.releaseThreadsSockets();
		cleanup();
	}

	/**
	 * Orders the polled entries by collection time into the sorted map and processes them oldest
	 * first. Entries sharing a collection time occupy one slot, the later-iterated key replacing
	 * the earlier. Both loops stop as soon as a parent trigger is pending, so a large batch does
	 * not hold up the parent pass.
	 */
	protected void doRun(Map<String, ForwardData> localPrimaryData, SortedMap<Long, String> localPrimaryDataSortedMap) throws InterruptedException{
		if (checkStopEvent() || isParentsProcessingTriggered() || localPrimaryData.size() <= 0) {
			return;
		}
		
		Iterator<Map.Entry<String, ForwardData>> entryIterator = localPrimaryData.entrySet().iterator();
		// Keys whose value threw while being read; each is removed from the region after the scan.
		Set<String> errorKeys = new HashSet<String>();
		String forwardDataKey;
		ForwardData forwardData;
		String msg;
		while (entryIterator.hasNext() && !isParentsProcessingTriggered()) {
			Map.Entry<String, ForwardData> entry = entryIterator.next();
			try {
				// A null value is logged and skipped; its key is neither sorted nor removed.
				if (entry.getValue() != null) {
					localPrimaryDataSortedMap.put(entry.getValue().getCollectionTime(), entry.getKey());
				} else {
					logger.warn("The region no longer contains forward data for the key " + entry.getKey());
				}
			} catch (Exception se) {
				logger.error("Exception error occured when reading the value associated with key - " + entry.getKey(), se);
				errorKeys.add(entry.getKey());
			}
		}

		// remove keys whose values could not be read
		if (errorKeys.size() != 0) {
			for (String errorKey : errorKeys) {
				removeKey(errorKey);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Processing " + localPrimaryDataSortedMap.size() + " observations ...");
		}
		Iterator<String> keyIterator = localPrimaryDataSortedMap.values().iterator();
		while (keyIterator.hasNext() && !isParentsProcessingTriggered()) {
			forwardDataKey = keyIterator.next();

			// Looked up again in the polled map because the sorted map holds only keys.
			forwardData = localPrimaryData.get(forwardDataKey);
			if (forwardData != null) {
				try {
					processObservations(forwardData, forwardDataKey);
				} catch (Throwable e) {
					msg = "Issue processing forward data" + e.getMessage();

					logger.error(msg, e);
				} finally {
					// Removing in finally drops the entry from the region whether processing
					// succeeded or threw.
					removeKey(forwardDataKey);
				}
			}
		}
		// Keys left unprocessed when a trigger cut the loop short are dropped from this map
		// without being removed from the region.
		localPrimaryDataSortedMap.clear();
	}

	protected boolean isParentsProcessingTriggered() {
		return manager.isParentsProcessingTriggered();
	}
	
	/**
	 * Entry points for an external coordinator; each delegates to the manager, whose receiving
	 * side runs on this receiver's own thread.
	 */
	public ProcessParentResourcesResult startProcessingParentResources(int cycleNumber){
		return manager.startProcessingParentResources(cycleNumber);
	}
	
	public PlatformResult processParentResources(int cycleNumber, int level) throws InterruptedException{
		return manager.processParentResources(cycleNumber, level);
	}
	
	public PlatformResult finishProcessingParentResources(int cycleNumber){
		return manager.finishProcessingParentResources(cycleNumber);
	}
	
	@Override
	public void signalStopAndWait() {
		logger.info(getName() + " is stopping...");
		super.signalStopAndWait();
		logger.info(getName() + " has stopped successfully");
	}
	
	/**
	 * Called once at the end of run; queued checks are discarded rather than drained before the
	 * pool stops.
	 */
	protected void cleanup() {
		logger.info("Stop threshold thread pool.");
		thresholdThreadPool.getQueue().clear();
		thresholdThreadPool.stop();
		logger.info("Stop storage thread pool.");
		logger.info("cleanup done.");
	}
	

	protected void removeKey(String key) {
		gemfire.removeForwardData(key);
	}
	
	/**
	 * Routes one forward data item, then applies backpressure. The DT state is refreshed from the
	 * item's collection time first, on every call. Threshold-checked items go to the pool or to
	 * containerCycleDataList; store-only items with observations are saved to FSDB, and those
	 * without are only logged.
	 */
	public void processObservations(ForwardData forwardData, String key) throws InterruptedException {
		checkAndUpdateDTDisabling(forwardData.getCollectionTime());
		
		if (!isStoreDataOnly && !forwardData.isStoreOnly()){
			// Counted as received, before a threshold worker replaces the observations with the
			// bound metrics and adds those the node computes.
			int metricCount = forwardData.getObservations()!=null?forwardData.getObservations().size():
					(forwardData.getMetricDataList()!=null?forwardData.getMetricDataList().size():0);
			// A resource missing from the local cache is treated as a leaf and queued at once.
			ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(forwardData.getResourceId());
			// A parent's data waits for the parent pass, which checks it once its children are checked.
			if (resourceCache != null && resourceCache.getDepth() > 0) {
				containerCycleDataList.add(forwardData);
			} else {
				thresholdThreadPool.addWork(new ThresholdCheckerWorkItem(forwardData, cycleNumber));
			}
			// Both meters are marked under the monitor getStatisticInfo also takes, so it never
			// reads one count updated without the other.
			synchronized (receivedResourceCount) {
				receivedResourceCount.mark();
				receivedMetricCount.mark(metricCount);
	        }	
		} else {
			if (forwardData.getObservations() != null) {
				AnalyticsMain.analytics.getFsdbClient().saveForwardData(forwardData);
			} else {
				logger.warn("Received store only forward data with no observations for air= " + forwardData.getAirId() + ", resource " + forwardData.getResourceId());
			}
		}

		// Above thresholdWorkItemsCountMax the call blocks, polling every 250 ms, until the queue
		// is at or below thresholdWorkItemsCountMin; e.g. with max 1000 and min 200, a queue of
		// 1001 holds intake until workers bring it down to 200.
		int currentCount = thresholdThreadPool.numberWorkItems();
		if (currentCount > thresholdWorkItemsCountMax) {
			// Counts polls for the periodic progress log; this local shadows the cycleNumber
			// field.
			int cycleNumber = 0;
			int initialCurrentCount = currentCount;
			while (currentCount > thresholdWorkItemsCountMin) {
				cycleNumber++;
				if (waitForStopEvent(250) == true) {
					logger.debug("Interrupt processDataList, analytics is stopping.");
					// On stop the wait is abandoned; the item itself was already routed.
					return;
				}
				currentCount = thresholdThreadPool.numberWorkItems();
				// 1000 polls of 250 ms is about 250 s. If the queue has not shrunk over that span,
				// a warning is logged; the count restarts either way.
				if (cycleNumber == 1000) {
					if (logger.isDebugEnabled())
						logger.debug("Waiting for " + currentCount + " regular items to complete");
					if (initialCurrentCount <= currentCount) {
						logger.warn("Threshold checker queue is full. Threads might be locked");
					}
					cycleNumber = 0;
					initialCurrentCount = currentCount;
				}
			}
		}
	}
	
	/**
	 * Moves held parent data into depthGroupedMap by each resource's current depth, then blocks
	 * until the threshold pool is empty so queued checks finish before any parent is checked.
	 * Items whose resource is no longer in the local cache are dropped, and a stop signal ends the
	 * grouping early. The finally clause empties containerCycleDataList on every exit, including
	 * early return, stop and error.
	 */
	private void constructParentResourcesDepthMap()
	{
		try {
			
			long startTime = System.currentTimeMillis();
			if (logger.isInfoEnabled()) {
				logger.info("ConstructParentResourcesDepthMap is called (Cycle = " + cycleNumber + "). Observations count=" + containerCycleDataList.size());
			}
			
			// Nothing new to group and nothing left from earlier passes, so the wait for the pool
			// is skipped as well.
			if (containerCycleDataList.size() <= 0 && depthGroupedMap.size() <= 0)
				return;
				
			for (ForwardData forwardData : containerCycleDataList) {
				if (checkStopEvent())
				{
					break;
				}
				ResourceCache res = AnalyticsEngine.getLocalResourceCache(Integer.valueOf(forwardData.getResourceId()));
				if (res != null) {
					int depth = res.getDepth();
					List<ForwardData> fds = depthGroupedMap.get(depth);
					if (fds == null) {
						fds = new ArrayList<ForwardData>();
						depthGroupedMap.put(depth, fds);
					}
					fds.add(forwardData);
				}
			}
			
			if (logger.isInfoEnabled())
			{
				logger.info("ConstructParentResourcesDepthMap waiting until threshold check pool gets empty...");
			}
			
			// Waits for a fully empty queue (minCount 0); a stop returns without the finish log.
			if(!waitForChildrenToFinish(0)) return;	// stop signal

			if (logger.isInfoEnabled())
			{
				logger.info("ConstructParentResourcesDepthMap finished in " + (System.currentTimeMillis() - startTime) + "ms (Cycle = " + cycleNumber + ").");
			}
		}
		catch (Exception e) {
			logger.error("Error in constructParentResourcesDepthMap(). Message: " + e.getMessage() + ". Cycle=" + cycleNumber, e);
		}
		finally {
			containerCycleDataList.clear();
		}
	}

	/**
	 * Checks one depth level, acting only when the lowest pending depth equals level: it removes
	 * that group, queues its items and waits for the pool to drain. E.g. with pending depths {1,
	 * 3}, level 1 checks depth 1, level 2 does nothing and level 3 checks depth 3. Errors are
	 * logged, not rethrown, so the caller's level loop keeps going.
	 */
	private void processParentResourcesList(int level) throws InterruptedException
	{
		try {
			long startForwardTime = 0;
			if (logger.isInfoEnabled()) {
				logger.info("ProcessParentResourcesList is called (Cycle = " + cycleNumber + ", Level = " + level + ").");
			}
			if (depthGroupedMap.size() <= 0)
				return;

			Set<Integer> depthLevels = depthGroupedMap.keySet();
			if (logger.isInfoEnabled()) {
				logger.info("Cycle=" + cycleNumber + ". Depth levels after sort ..." + depthLevels.toString());
			}
			Iterator<Integer> iterator = depthLevels.iterator();
			if (!iterator.hasNext())
				return;
			int depth = iterator.next();
			if (depth != level)
				return;
			// Removing the group means each item is queued for one level only.
			List<ForwardData> fds = depthGroupedMap.remove(depth);
			if (fds == null)
				return;
			if (logger.isInfoEnabled()) {
				// The start time is taken only when info logging is on, since only that log uses
				// it.
				startForwardTime = System.currentTimeMillis();
			}
			for (ForwardData forwardData : fds) {
				thresholdThreadPool.addWork(new ThresholdCheckerWorkItem(forwardData, cycleNumber));
			}
			if (waitForChildrenToFinish(0)) {
				if (logger.isInfoEnabled()) {
					logger.info("Cycle=" + cycleNumber + ". Done threshold checking for " + fds.size() + " observations of depth level=" + depth +
							" in " + (System.currentTimeMillis() - startForwardTime) + " ms.");
				}
			}
		} catch (Exception e) {
			logger.error("Error in processParentResourcesList. Message: " + e.getMessage() + ". Cycle=" + cycleNumber, e);
		}
	}
	
	/**
	 * Polls the pool every 250 ms until at most minCount items remain, returning false at once on
	 * a stop signal and true otherwise. Every 1000 polls, about 250 s, it logs an error if the
	 * count has not dropped since the previous mark, then restarts the count.
	 */
	private boolean waitForChildrenToFinish(int minCount) {
		int currentCount = thresholdThreadPool.numberWorkItems();
		int cycleNumber = 0;
		int initialCurrentCount = currentCount;
		while (currentCount > minCount) {
			cycleNumber++;
			if (waitForStopEvent(250) == true) {
				logger.debug("Interrupt waitForChildsToFinish, analytics is stopping.");
				return false;
			}
			currentCount = thresholdThreadPool.numberWorkItems();
			if (cycleNumber == 1000) {
				if (logger.isDebugEnabled())
					logger.debug("Waiting for " + currentCount + " parent items to complete");
				if (initialCurrentCount <= currentCount) {
					logger.error("Threshold checker queue is full. Threads might be locked");
				}
				cycleNumber = 0;
				initialCurrentCount = currentCount;
			}
		}
		return true;
	}
	public boolean isDTDisabled() {
		return this.isDtDisabled;
	}

	/**
	 * Marks DT checking disabled while items arrive older than dtDisableTime and enables it again
	 * once a fresher one comes, raising or cancelling the alert only on a change. E.g. with
	 * dtDisableTime 300000, an item collected 400000 ms ago disables it and a later item 1000 ms
	 * old enables it. Returns whether the state changed; processObservations ignores the result.
	 */
	private boolean checkAndUpdateDTDisabling(long messageTime) {
		long timeDiff = System.currentTimeMillis() - messageTime;
		
		boolean oldMode = this.isDtDisabled;
		this.isDtDisabled = timeDiff > this.dtDisableTime;
		if (oldMode != this.isDtDisabled) {
			logger.log(CustomLogLevel.information, "Automaticaly " + (this.isDtDisabled ? "disable" : "enable") + " DT threshold checking");
			generateDTDisabledAlert(this.isDtDisabled);
			return true;
		}
		return false;
	}

	/**
	 * Sends a message event for the analytics resource with the same message and classes either
	 * way: create sets the start date, otherwise the cancel date. Nothing is sent until the
	 * analytics resource id is known and positive.
	 */
	private void generateDTDisabledAlert(boolean create) {
		Integer analyticsResId = AnalyticsMain.analytics.getAnalyticsResourceId();
		if(analyticsResId != null && analyticsResId > 0) {
			EventBase me = new MessageEvent();
			String msg  = "DT threshold checking is disabled.";
			me.setNotificationMessage(msg);
			me.setEventClass(5);
			me.setEventSubclass(13);
			me.setResId(analyticsResId);
			
			long time = System.currentTimeMillis();
			if(create) {
				me.setStartDate(time);
			} else {
				me.setCancelDate(time);
			}
			me.setType(1);
			me.setUpdateDate(time);
			me.setState(1);
			me.setCriticality(4);
			me.setWatchWaitCycle(1);
			me.setManagedExternally(true);
			
			AnalyticsControlClient.addEvent(me);
		}
	}
	
	/**
	 * Coordinates the parent pass between an external caller and the receiver thread. The caller's
	 * start, process and finish methods record a cycle and level, set parentsProcessingTriggered,
	 * then wait on parentsProcessingCompleted. The receiver, in processLocalParentResources,
	 * builds the depth map and checks one level per trigger, setting the completed event after
	 * each. If the caller sends nothing for two minutes, or goes silent for 10 s mid-pass, the
	 * receiver advances the levels on its own.
	 */
	public class ParentResourceProcessingManager{
		
		/**
		 * Two minutes without a trigger forces a self-driven pass; it is also how long the
		 * caller's waitForLevelFinish waits.
		 */
		private static final int PARENT_THRESHOLD_CHECK_DELAY = 2*60*1000;
		/**
		 * How long the receiver waits for the caller's next trigger before advancing on its own.
		 */
		private static final int PARENT_THRESHOLD_CHECK_LEVL_DELAY = 10*1000;

		public static final int START = 0;
		/**
		 * END passes trigger's level check from any level and makes the receiver's level loop
		 * exit.
		 */
		public static final int END = -1;
		
		/**
		 * Both events are built on this lock, which every public method of the manager also takes.
		 */
		private final ReentrantLock lock = new ReentrantLock();
		private SyncEvent parentsProcessingTriggered = new SyncEvent(false, lock);
		private SyncEvent parentsProcessingCompleted = new SyncEvent(false, lock);
		/**
		 * Zero until the first processLocalParentResources call, which starts the two-minute timer
		 * from that moment.
		 */
		private long lastTriggerTime = 0;
		private long cycleNumber = 0;
		private int level = 0;
		/**
		 * Deepest pending depth from the last depth-map build, or -1 when the map is empty.
		 */
		private int maxDepth = -1;
		
		public boolean isParentsProcessingTriggered() {
			return parentsProcessingTriggered.checkEvent();
		}
		
		/**
		 * Called by run on every loop turn, and does nothing unless a trigger is pending or
		 * checkLastTriggerTime forces a pass. In a triggered pass it signals completion after the
		 * depth map and after each level, waiting for the caller's next trigger each time. In a
		 * forced pass, or once the caller times out, it steps the levels itself with
		 * passToNextLevel until the level becomes END.
		 */
		public void processLocalParentResources() throws InterruptedException
		{
			lock.lock();
			try {
				long startTime = System.currentTimeMillis();
				
				if(lastTriggerTime == 0){
					lastTriggerTime = startTime;
				}
				
				// A 1 ms wait serves as a poll for a pending trigger.
				boolean shouldWait = parentsProcessingTriggered.waitForEvent(1L);
				if(shouldWait || checkLastTriggerTime()){
					if (logger.isInfoEnabled()) {
						logger.info("Processing local parent resources (Cycle = " + cycleNumber + ", Level = " + level+ "). ...");
					}
					MetricDataReceiver.this.cycleNumber = cycleNumber;
					constructParentResourcesDepthMap();
					// Computed after grouping, so it also covers depths left over from earlier
					// passes.
					maxDepth = !(depthGroupedMap.isEmpty()) ? depthGroupedMap.lastKey() : -1;
					
					if (shouldWait ) {
						// Releases start's waitForLevelFinish; the caller's next level is then
						// read through getLevel in the loop below.
						shouldWait = finishLevelAndWaitForTrigger();
					}
					
					// The loop's local level shadows the field and re-reads it each turn after
					// trigger or passToNextLevel sets it. Self-driven with maxDepth 2, levels 0,
					// 1, 2 and 3 run, then END since 3 > 2; with an empty map level 0 runs and END
					// follows at once.
					for (int level = getLevel(); level != -1; level = getLevel()) {
						processParentResourcesList(level);
						if (shouldWait) {
							shouldWait = finishLevelAndWaitForTrigger();
						}
						else {
							passToNextLevel();
						}
					}
					
					if (logger.isInfoEnabled()) {
						logger.info("Finished processing parent resources (Cycle = " + cycleNumber + "). Duration "
								+ (System.currentTimeMillis() - startTime) + "ms.");
					}
				}
			}
			finally {
				lock.unlock();
			}
		}

		/**
		 * Triggers level START for the cycle and, if accepted, waits up to two minutes for the
		 * depth map, returning its maxDepth (-1 when empty); a rejected trigger returns 0 without
		 * waiting.
		 */
		public ProcessParentResourcesResult startProcessingParentResources(int cycleNumber){
			lock.lock();
			try{
				int maxDepth = 0;
				boolean triggered = trigger(cycleNumber, START);
				if(triggered){
					waitForLevelFinish();
					maxDepth = this.maxDepth;
				}
				return new ProcessParentResourcesResult(maxDepth);
			}finally {
				lock.unlock();
			}
			
		}
		
		/**
		 * Triggers one level and, if accepted, waits for the receiver to finish it; the result is
		 * the same whether or not the trigger was accepted.
		 */
		public PlatformResult processParentResources(int cycleNumber, int level) throws InterruptedException{
			lock.lock();
			try{
				boolean triggered = trigger(cycleNumber, level);
				
				if(triggered){
					waitForLevelFinish();
				}
				return new PlatformResult();
			}finally {
				lock.unlock();
			}
		}
		
		/**
		 * Triggers END without waiting for the receiver to finish.
		 */
		public PlatformResult finishProcessingParentResources(int cycleNumber){
			lock.lock();
			try{
				trigger(cycleNumber, END);
				return new PlatformResult();
			}finally {
				lock.unlock();
			}
		}
		
		/**
		 * Accepts a request only when no trigger is pending, the cycle is not older than the
		 * stored one and the level does not go backwards, except END, which passes from any level.
		 * E.g. after END (-1) a start for the next cycle at level 0 is accepted since -1 <= 0,
		 * while level 1 after level 2 of the same cycle is rejected. Acceptance also restarts the
		 * two-minute timer.
		 */
		private boolean trigger(long cycleNumber, int level) {
			if (!isParentsProcessingTriggered() && this.cycleNumber <=cycleNumber && (this.level <= level || level == -1)) {
				this.cycleNumber = cycleNumber;
				this.level = level;
				lastTriggerTime = System.currentTimeMillis();
				parentsProcessingTriggered.setEvent();
				return true;
			}
			return false;
		}
		
		/**
		 * On timeout it polls the completed event briefly, advances the level itself and returns
		 * false, so the rest of the pass runs without waiting for the caller.
		 */
		private boolean finishLevelAndWaitForTrigger(){
			parentsProcessingCompleted.setEvent();
			
			boolean signaled = parentsProcessingTriggered.waitForEvent(PARENT_THRESHOLD_CHECK_LEVL_DELAY);
			
			if(!signaled){
				logger.warn("Check parent resources threshold was not called after " + PARENT_THRESHOLD_CHECK_LEVL_DELAY + " ms." +
						"Forcing parents threshold check to resume...");
				parentsProcessingCompleted.waitForEvent(1L);
				
				passToNextLevel();
			}
			
			return signaled;
		}
		
		/**
		 * Forces a pass when no trigger is pending and two minutes have passed since the last one,
		 * starting a new manager cycle at level START and restarting the timer.
		 */
		private boolean checkLastTriggerTime(){
			boolean result = false;
			if(!isParentsProcessingTriggered() && (System.currentTimeMillis() - lastTriggerTime) >= PARENT_THRESHOLD_CHECK_DELAY){
				logger.warn("Check parent resources threshold was not called after " + PARENT_THRESHOLD_CHECK_DELAY + " ms. Forcing parents threshold checking...");
				
				cycleNumber++;
				level = START;
				lastTriggerTime = System.currentTimeMillis();
				
				result = true;
			}
			return result;
		}
		
		/**
		 * Goes one step past maxDepth before ending, so level maxDepth + 1 still runs once with
		 * nothing to check.
		 */
		private void passToNextLevel(){
			if(level > maxDepth){
				level = END;
			}else{
				level++;
			}
		}
		
		/**
		 * Caller-side wait; on timeout it only logs, and the caller returns as if the level had
		 * finished.
		 */
		private void waitForLevelFinish(){
			boolean signaled = parentsProcessingCompleted.waitForEvent(PARENT_THRESHOLD_CHECK_DELAY);
			
			if(!signaled){
				logger.warn("Parent resources check threshold did not finished after " + PARENT_THRESHOLD_CHECK_DELAY + " ms");
			}
		}
		public int getLevel() {
			return level;
		}
		
	}
	/**
	 * Wakes run's idle wait so new data is read before the timeout runs out.
	 */
	public void onEntryAdded() {
		entryAddedEvent.setEvent();
	}
	
	/**
	 * Reports counts received since the last resetting call, plus the current pool size. With
	 * reset, the current totals become the new baseline: e.g. a resource total of 1500 against a
	 * baseline of 1200 reports 300, and the next call counts from 1500. Differences are cast to
	 * int.
	 */
	public StatisticInfo getStatisticInfo(boolean reset) {
		StatisticInfo responseInfo = new StatisticInfo();
		synchronized (receivedResourceCount) {
			long rrCount = receivedResourceCount.getCount();
			long rmCount = receivedMetricCount.getCount();
			responseInfo.receivedChildResourceCount = (int)(rrCount - receivedResourceCountLast);
			responseInfo.receivedChildObservationCount = (int)(rmCount - receivedMetricCountLast);
			if (reset) {
				receivedResourceCountLast = rrCount; 
				receivedMetricCountLast = rmCount;
			}
        }	
		// Read outside the monitor, so it is taken slightly later than the counts.
		responseInfo.numberOfThresholdCheckerWorkItems = 
			this.thresholdThreadPool.numberWorkItems();
		return responseInfo;
	}
	
	/**
	 * Snapshot of receiver statistics; the copy constructor treats null as all zeros.
	 */
	public static class StatisticInfo {
		public volatile int receivedChildResourceCount;
		public int receivedParentResourceCount;
		public volatile int receivedChildObservationCount;
		public int numberOfThresholdCheckerWorkItems;
		
		
		public StatisticInfo() {
			reset();
		}
		
		public StatisticInfo(StatisticInfo statisticInfo) {
			if (statisticInfo != null) {
				this.receivedChildResourceCount = statisticInfo.receivedChildResourceCount;
				this.receivedParentResourceCount = statisticInfo.receivedParentResourceCount;
				this.receivedChildObservationCount = statisticInfo.receivedChildObservationCount;
				this.numberOfThresholdCheckerWorkItems = statisticInfo.numberOfThresholdCheckerWorkItems;
			} else {
				this.reset();				
			}
		}
		
		public void reset() {
			this.receivedChildResourceCount = 0;
			this.receivedParentResourceCount = 0;
			this.receivedChildObservationCount = 0;
			this.numberOfThresholdCheckerWorkItems = 0;
		}
	}

}
