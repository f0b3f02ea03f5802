/*
 * Keeps a per-attribute query cache in an FSDB store, filling it from the regular data store,
 * reading it back, and computing top-N results from it. Two small thread pools do the work: one
 * writes observations to the cache store, and one loads chunks of regular data for an attribute. A
 * load task reads each chunk of resources, hands the data to the write pool with a latch, and
 * waits for that write before it reports success or failure to the attribute's cache. Both pools
 * and every loop check the query cache's stopped flag, so a stop ends loads and pending writes
 * early.
 */
package com.vmware.vcops.fsdb.cache;

import com.galvarex.alive.FSDB.FSDBAccessor;
import com.galvarex.alive.FSDB.FSDBException;
import com.galvarex.alive.FSDB.MetricDataReturn;
import com.galvarex.alive.FSDB.MetricDataReturnMap;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.SyncEvent;
import com.vmware.vcops.analytics.retriever.topn.TopNDataContainer;
import com.vmware.vcops.fsdb.FsdbMain;
import com.vmware.vcops.fsdb.cache.topncalc.TopNAverageChunkReceiver;
import com.vmware.vcops.fsdb.cache.topncalc.TopNChunkRetrieverBase;
import com.vmware.vcops.fsdb.cache.topncalc.TopNRangePercentageChunkReceiver;
import com.vmware.vcops.fsdb.cache.topncalc.TopNStDeviationChunkReceiver;
import com.vmware.vcops.fsdb.util.NamedThreadFactory;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParam;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricDataPoints;
import com.vmware.vcops.platform.common.fsdb.model.request.FsdbConstants;
import com.vmware.vcops.platform.common.fsdb.model.request.ResourceMetricDataRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Read/Write data to query cache. Responsible for FSDB communication.
 */

public class QueryCacheProcessor {

    private static final Logger logger = Logger.getLogger(QueryCacheProcessor.class);

    final private ThreadPoolExecutor threadPoolObservations;

    /**
     * Priority queue for the write pool; it orders tasks by PrioritizedSaveObservations.compareTo,
     * which works because only that type is passed to threadPoolObservations.execute.
     */
    final private PriorityBlockingQueue<Runnable> observationsQueue;

    final static int maxobservationsThreadCount = 2;

    /**
     * Source of request ids; incrementAndGet yields 1, 2, 3 and so on, so ids are positive and
     * rise in submission order, which compareTo relies on for first-in, first-out order within one
     * priority.
     */
    private AtomicLong nextReqId = new AtomicLong();

    final private ThreadPoolExecutor threadPoolCacheData;

    final private BlockingQueue<Runnable> cacheDataQueue;

    final static int maxCacheDataThreadCount = 2;

    final private QueryCache queryCache;

    final private FSDBAccessor fsdbAcc;

    Map<Integer, Set<Integer>> mapResToAttrs = new HashMap<Integer, Set<Integer>>();

    /**
     * Only builds the two pools; no threads start until the first task is executed.
     */
    QueryCacheProcessor(QueryCache queryCache, FSDBAccessor fsdbAcc) throws FSDBException {
        this.queryCache = queryCache;
        this.fsdbAcc = fsdbAcc;

        observationsQueue = new PriorityBlockingQueue<Runnable>();
        // Core and maximum sizes are equal and the queue is unbounded, so at most two writer
        // threads run and further tasks wait in the queue rather than being rejected.
        threadPoolObservations = new ThreadPoolExecutor(maxobservationsThreadCount, maxobservationsThreadCount,
                                                        (long)TimeUnit.MINUTES.toMillis(10), TimeUnit.MILLISECONDS,
                                                        observationsQueue,
                                                        new NamedThreadFactory("fsdb_qc_save_observations"));
        // Lets even the core threads exit after ten idle minutes, so an idle processor holds no
        // threads.
        threadPoolObservations.allowCoreThreadTimeOut(true);

        cacheDataQueue = new LinkedBlockingQueue<Runnable>();
        threadPoolCacheData = new ThreadPoolExecutor(maxCacheDataThreadCount, maxCacheDataThreadCount,
                                                     (long)TimeUnit.MINUTES.toMillis(5), TimeUnit.MILLISECONDS,
                                                     cacheDataQueue, new NamedThreadFactory("fsdb_qc_data_cache"));
        // Idle loader threads exit after five minutes.
        threadPoolCacheData.allowCoreThreadTimeOut(true);
    }

    /**
     * Returns a map from each id that names a file in the cache store to the ids decoded from that
     * file's metric ids, decoded the same way readCachedData decodes resource ids, keeping only
     * ids the regular store still knows. It then deletes every cache file it found, so the caller
     * must rebuild from the returned map.
     */
    Map<Integer, Set<Integer>> reset() throws FSDBException {
        logger.info("Retrieving query cache mappings.");
        // If reading the regular store fails this set is empty, and retainAll below then empties
        // every set in the result.
        Set<Integer> existingRes = getAvailableResources();
        //scan query cache file to get old mapping and delete file
        long[] resources = fsdbAcc.getAvailableResources();
        // Each key is an id passed to deleteFile, as removeCache does with an attribute id.
        Map<Integer, Set<Integer>> attr2ResSet = new HashMap<Integer, Set<Integer>>(resources.length);
        for (int r = 0; r < resources.length; r++) {
            try {
                long[] metricIds = fsdbAcc.getAvailableMetrics(resources[r]).getMetricID();
                Set<Integer> attrIds = new HashSet<Integer>(metricIds.length);
                // The set is put in the map before it is filled, so an id whose metric lookup
                // fails is absent from the map, not mapped to an empty set.
                attr2ResSet.put((int)resources[r], attrIds);
                for(int m = 0; m < metricIds.length; m++) {
                    attrIds.add(CommonUtils.getAttributeKeyId(metricIds[m]));
                }
                attrIds.retainAll(existingRes); //drop ids of resources that no longer exist in the regular store
            } catch (FSDBException ex) {
                logger.error("Failed get cached resource ids for attribute:" + resources[r] + " Reason: " + ex.getMessage());
                logger.info(null, ex);
            } 
        }        
        
        logger.info("Deleting query cache old data.");
        // A failing deleteFile throws FSDBException out of reset and leaves the remaining files in
        // place.
        for (int r = 0; r < resources.length; r++) {
            fsdbAcc.deleteFile(resources[r], 0, 0);
        }
        return attr2ResSet;
    }
    
    /**
     * Reads resource ids from the main FSDB accessor, not the cache accessor, so the result
     * reflects the regular store; failures are logged and give an empty set.
     */
    private Set<Integer> getAvailableResources() {
        try {
            long[] resIds = FsdbMain.fsdb.getFsdbAccessor().getAvailableResources();
            Set<Integer> availableResources = new HashSet<Integer>(resIds.length);
            for(int r = 0; r < resIds.length; r++) {
                availableResources.add((int)resIds[r]);
            }
            return availableResources;
        } catch (FSDBException ex) {
            logger.error("Exception occures while getting available resource ids : " + ex.getMessage(), ex);
            return Collections.emptySet();
        }
    }


    /**
     * Stops both pools taking new tasks; queued tasks still run, but save tasks skip writing once
     * the cache reports stopped.
     */
    void shutdown() {
        logger.info("Shutting down qurey cache processor");
        threadPoolObservations.shutdown();
        threadPoolCacheData.shutdown();
    }

    /**
     * Waits on each pool in turn, so the total wait can reach twice msec; it does not report
     * whether either pool finished.
     */
    void waitForShutdown(long msec) throws InterruptedException {
        logger.info("Wait for qurey cache processor shutting down");
        threadPoolObservations.awaitTermination(msec, TimeUnit.MILLISECONDS);
        threadPoolCacheData.awaitTermination(msec, TimeUnit.MILLISECONDS);
    }

    private boolean checkForStop() {
        return queryCache.isStopped();
    }

    /**
     * True while the queue holds fewer than metricLimit * 4 + 2 tasks; with a metricLimit of 100 a
     * new task is accepted only while fewer than 402 are queued.
     */
    private boolean checkForLimit(int size) {
        // queue size limit derived from the metric limit setting
        return size < (queryCache.getSettings().metricLimit * 4 + 2);
    }

    /**
     * Add observations to cache for future queries. The task is refused if the task queue exceeds the limit.
     * @param attrId
     * @param observations
     */
    void scheduleSaveObservationsTask(final int attrId, final Observations observations) {
        // The size check and the execute call are separate steps, so concurrent callers may each
        // pass the check and push the queue slightly past the limit.
        if (checkForLimit(observationsQueue.size())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Adding query cache workItem to save to incoming observations: attrId:" + attrId + " Observation size "
                                 + observations.size());
            }
            // Incoming observations get High priority and no latch, so nobody waits for their
            // result.
            threadPoolObservations.execute(new PrioritizedSaveObservations(nextReqId.incrementAndGet(), FsdbConstants.Priority.High,
                                                                      null, attrId, observations));
        } else {
            logger.warn("Limit for work items has reached.Refuse to add observations to query cache for attribute: " + attrId);
        }
    }

    /**
     * Add new job to load data to cache. The job executed in separate thread and can be canceled by fsdb shutdown.
     * @param attrId
     * @param resIds
     * @param monitor SyncEvent to be set when cache will be loaded
     */
    boolean scheduleCacheTask(final int attrId, final Set<Integer> resIds, final SyncEvent monitor) {
        // Loads cover the last timeLimitMillis before scheduling time; the endTime local is
        // unused, and 0 is passed directly to readRegularData.
        final long startTime = System.currentTimeMillis() - queryCache.getSettings().timeLimitMillis;
        final long endTime = 0;
        if (logger.isInfoEnabled()) {
            logger.info("Scheduling task to cache resource data for attribute:" + attrId + ", Resources" + CommonUtils.getStringContentForCollection(resIds));
        }
        try {
            // execute throws when the pool is shut down; the catch then returns false and the
            // monitor is never set, so callers must check the return value before waiting on it.
            threadPoolCacheData.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The attribute cache is looked up when the task runs, not when it is
                        // scheduled, so a cache removed in between produces the warning below.
                        AttributeQueryCache attrCache = queryCache.getAttributeCache(attrId);
                        if (attrCache != null) {
                            // resIds is read while the task runs, so the caller must not change it
                            // after scheduling.
                            ResSetChunkIterator it = new ResSetChunkIterator(resIds, queryCache.getSettings().chunkSize);
                            Set<Integer> nextChunk;
                            // The stop flag is checked before each chunk, so a stop leaves later
                            // chunks unread and unreported.
                            while (!checkForStop() && (nextChunk = it.nextChunck()) != null) {
                                Set<Integer> failedList = new HashSet<Integer>();
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Reading regular resource data for attribute:" + attrId + ", Resources" + CommonUtils.getStringContentForCollection(nextChunk));
                                }
                                // Failed resource ids from the retriever collect in failedList;
                                // the chunk is read at Low priority.
                                Map<Integer, TimeValueSeries> regData = readRegularData(attrCache.attrId, nextChunk, startTime, 0,
                                                                                        FsdbConstants.Priority.Low, failedList);
                                // When the read failed completely (null) or the cache stopped, no
                                // completion is reported for this chunk.
                                if (regData != null && !checkForStop()) {
                                    if (saveToCache(attrCache.attrId, regData)) {
                                        // When the iterator returned the whole input set as one
                                        // chunk, this removeAll changes the caller's resIds set
                                        // too.
                                        nextChunk.removeAll(failedList);
                                        attrCache.onCacheCompleted(nextChunk, failedList);
                                    } else {
                                        //saving failed or was stopped, the whole chunk is reported as failed
                                        attrCache.onCacheCompleted(Collections.<Integer>emptySet(), nextChunk);
                                    }
                                }
                            }
                        } else {
                            logger.warn("Cannot find Attribute cache for attribute:" + attrId);
                        }
                    } finally {
                        // Runs in finally so the waiter is released on success, failure, stop or
                        // missing attribute cache alike.
                        if (monitor != null) {
                            monitor.setEvent();
                        }
                    }
                }
            });
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        }
        return true;
    }
    
    /**
     * Builds one cache metric id per resource, in the set's iteration order; index starts at -1
     * because of the pre-increment.
     */
    private long[] toCacheMetricIds(int attrId, Set<Integer> resIds) {
        long[] metricIds = new long[resIds.size()];
        int nextMetricId = -1;
        for (int resId : resIds) {
            metricIds[++nextMetricId] = CommonUtils.convertToMetricId(attrId, resId);
        }
        return metricIds;
    }

    /**
     *  Read data from the query cache.
     *  See also QueryCacheProcessor.readRegularData()
     * @param attrId
     * @param resIds
     * @param startTime
     * @param endTime
     * @return data per resource id, or null if reading failed
     */
    Map<Integer, TimeValueSeries> readCachedData(int attrId, Set<Integer> resIds, long startTime, long endTime) {
        // Stays null when the cache read throws, which tells callers the read failed rather than
        // that no data exists.
        Map<Integer, TimeValueSeries> result = null;
        long[] metricIds = toCacheMetricIds(attrId, resIds);
        MetricDataReturnMap mdrm = null;
        try {
            // In the cache store the attribute id takes the file-id slot, and each resource is
            // addressed by its combined metric id.
            mdrm = fsdbAcc.getMetricDataForResource(attrId, metricIds, startTime, endTime);
        } catch (FSDBException ex) {
            logger.error("Failed to get data from query cache for attribute:" + attrId + " Reason: " + ex.getMessage());
            logger.info(null, ex);
        }

        if (mdrm != null) {
            result = new HashMap<Integer, TimeValueSeries>(mdrm.size());
            for (Map.Entry<Long, MetricDataReturn> entry : mdrm.entrySet()) {
                // Keys are turned back from metric ids to resource ids with getAttributeKeyId, the
                // reverse of toCacheMetricIds.
                result.put(CommonUtils.getAttributeKeyId(entry.getKey()), new TimeValueSeries(entry.getValue().getTimeStamp(),
                                                                                         entry.getValue().getValue()));
            }
        }
        return result;
    }

    /**
     *  Read regular data from FSDB.
     *  See also QueryCacheProcessor.readCachedData()
     * @param attrId
     * @param resIds
     * @param startTime
     * @param endTime
     * @param priority
     * @param failedResources collects ids of resources whose data could not be read
     * @return data per resource id, or null if reading failed completely
     */
    Map<Integer, TimeValueSeries> readRegularData(int attrId, Set<Integer> resIds, long startTime, long endTime,
                                                  FsdbConstants.Priority priority, Collection<Integer> failedResources) {
        Map<Integer, TimeValueSeries> regData = null;
        Set<Integer> attrIds = Collections.singleton(attrId);
        // Every resource requests the same single-attribute set; the shared singleton is read, not
        // changed.
        Map<Integer, Set<Integer>> mapReqData = new HashMap<Integer, Set<Integer>>(resIds.size());
        for (Integer resId : resIds) {
            mapReqData.put(resId, attrIds);
        }
        ResourceMetricDataRequest request =new ResourceMetricDataRequest(mapReqData); 
        request.setTimeRange(startTime, endTime);
        // The sample cap is maxDatablockCount * 1022, so a setting of 10 asks for at most 10220
        // samples.
        request.setMaxSamples(queryCache.getSettings().maxDatablockCount*1022);
        ResourceMetricDataPoints reqRes =
                FsdbMain.fsdb.getDataRetriever().getResourceDataPoints(mapReqData.keySet(), request,failedResources);
        if(!reqRes.isSucceededCompletely()){
            logger.warn(reqRes.getErrorMessage());
        }
        
        // On complete failure every requested id is marked failed and null is returned, which
        // scheduleCacheTask uses to skip reporting the chunk.
        if(reqRes.isFailedCompletely()){
        	failedResources.addAll(resIds);
            return regData;
        }
        
        Map<Integer, Map<Integer, DataPointList>> res2Mdp= reqRes.getDataPoints();
        regData = new HashMap<Integer, TimeValueSeries>(res2Mdp.size());
        for (Map.Entry<Integer, Map<Integer, DataPointList>> entry : res2Mdp.entrySet()) {
         	// Keeps only the requested attribute's series for each resource returned.
         	DataPointList dpList =  entry.getValue().get(attrId);
         	regData.put(entry.getKey(), new TimeValueSeries(dpList.getTimeStamps(),dpList.getValues()));
        }
        return regData;
    }

    /**
     * Convert map to parallel lists (value, time)
     * @param attrId
     * @param data
     * @return
     */
    private Observations toObservation(int attrId, Map<Integer, TimeValueSeries> data) {
        // Sizes the arrays in one pass first so each point fits one slot; for two resources with 3
        // and 2 points, 5 slots are filled, the first 3 with the first resource's metric id.
        int dpCount = 0;
        for (TimeValueSeries tvs : data.values()) {
            dpCount += tvs.time.length;
        }
        long[] metricIds = new long[dpCount];
        long[] times = new long[dpCount];
        double[] values = new double[dpCount];

        int nextMetricId = 0;
        for (Map.Entry<Integer, TimeValueSeries> entry : data.entrySet()) {
            TimeValueSeries tvs = entry.getValue();
            // The metric id is computed once per resource and repeated for each of its points.
            final long metricId = CommonUtils.convertToMetricId(attrId, entry.getKey());
            for (int i = 0; i < tvs.time.length; i++) {
                metricIds[nextMetricId] = metricId;
                times[nextMetricId] = tvs.time[i];
                values[nextMetricId] = tvs.value[i];
                nextMetricId++;
            }
        }
        return new Observations(metricIds, times, values);
    }

    /**
     * Save data to the query cache and wait until the work item completes or the cache is stopped.
     * @param attrId
     * @param data
     * @return true if the data was saved
     */
    boolean saveToCache(int attrId, Map<Integer, TimeValueSeries> data) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Adding query cache workItem to save extracted data to file : attrId:" + attrId +
                                 " Resource count " + data.size());
            }
            // The latch lets this thread, a loader thread in scheduleCacheTask, block until a
            // writer thread has run the item.
            CountDownLatch latch = new CountDownLatch(1);
            PrioritizedSaveObservations workItem =
                    new PrioritizedSaveObservations(nextReqId.incrementAndGet(), FsdbConstants.Priority.Low, latch,
                            attrId, toObservation(attrId, data));
            // Queued at Low priority; its place relative to High incoming observations follows
            // PrioritizedSaveObservations.compareTo.
            threadPoolObservations.execute(workItem);
            logger.debug("Waiting to workItem completion");
            // Waits in one-second steps so a stop is noticed within about a second; the loop then
            // exits and false is returned even if the write is still queued.
            do {
                if (latch.await(1, TimeUnit.SECONDS)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("query cache workItem completed: attrId:" + attrId + " Resource count " + data.size());
                    }
                    // Reading the result after await returns is safe, because countDown in the
                    // writer happens-before await returns here.
                    return workItem.getResult();
                }
            } while (!checkForStop());
        } catch (Exception ex) {
            logger.error("Failed to cache data for attribute:" + attrId + " Reason: " + ex.getMessage());
            logger.info(null, ex);
        }
        // Reached on stop, on a rejected execute (for example after shutdown) or on an interrupted
        // wait.
        return false;
    }

    void removeFromCache(int attrId, Set<Integer> resIds) {
        if (logger.isInfoEnabled()) {
            logger.info("Removing resource data from query cache file for attribute:" + attrId + ", Resources" + CommonUtils.getStringContentForCollection(resIds));
        }
        try {
            // Copies the ids into an int array in set order for the accessor; failures are only
            // logged.
            int[] resources = new int[resIds.size()];
            int index = -1;
            for (Integer res : resIds) {
                resources[++index] = res;
            }
            fsdbAcc.deleteResourceMetrics(attrId, resources);
        } catch (Exception ex) {
            logger.error("Failed to remove resources from query cache for attribute:" + attrId + " Reason: " + ex.getMessage());
            logger.info(null, ex);
        }
    }

    /**
     * Deletes the whole cache file for the attribute; like removeFromCache it logs failures
     * instead of throwing.
     */
    void removeCache(int attrId) {
        if (logger.isInfoEnabled()) {
            logger.info("Removing query cache file for attribute:" + attrId);
        }
        try {
            fsdbAcc.deleteFile(attrId, 0, 0);
        } catch (Exception ex) {
            logger.error("Failed to remove query cache for attribute:" + attrId + " Reason: " + ex.getMessage());
            logger.info(null, ex);
        }
    }

    void calculateTopNAnalysis(int attrId, Set<Integer> resources, Map<Integer, ResourceKeyUuid> mapRes2Uuid, long startTime, long endTime,
                               TopNDataContainer topNDataContainer) throws FSDBException {
        // With incremental calculation enabled the whole work moves to
        // calculateTopNAnalysisByIncData and this method's chunked read is skipped.
        if (queryCache.getSettings().incTopNCalc) {
            calculateTopNAnalysisByIncData(attrId, resources, mapRes2Uuid, startTime, endTime, topNDataContainer);
            return;
        }
        final long st = System.currentTimeMillis();
        // Reads cached data chunk by chunk so one read never asks for more than chunkSize
        // resources, unless chunkSize is 0.
        ResSetChunkIterator it = new ResSetChunkIterator(resources, queryCache.getSettings().chunkSize);
        Set<Integer> nextChunk;
        while ((nextChunk = it.nextChunck()) != null) {
            Map<Integer, TimeValueSeries> res2TVS = readCachedData(attrId, nextChunk, startTime, endTime);

            for (Map.Entry<Integer, TimeValueSeries> entry : res2TVS.entrySet()) {
                // Resources with no entry in mapRes2Uuid are skipped and do not reach the
                // container.
                ResourceKeyUuid rku = mapRes2Uuid.get(entry.getKey());
                if (rku != null) {
                    topNDataContainer.addResourceData(rku, new DataPointList(entry.getValue().time, entry.getValue().value));
                }
            }
        }
        if (logger.isInfoEnabled()) {
            logger.info("CalculateTopNAnalysis for " + resources.size() + " resources tooks " + (System.currentTimeMillis() - st) + " msec");
        }
    }

    void calculateTopNAnalysisByIncData(int attrId, Set<Integer> resources, Map<Integer, ResourceKeyUuid> mapRes2Uuid, long startTime, long endTime,
                                        TopNDataContainer topNDataContainer) throws FSDBException {
        final long st = System.currentTimeMillis();
        TopNChunkRetrieverBase receiver = null;
        TopNAnalysisParam param = topNDataContainer.param;
        // The container's parameter chooses the receiver that computes values from the cache
        // store; any other method throws IllegalArgumentException before any read.
        switch (param.calcMethod) {
        case VALUE_RANGE_PERCENTAGE:
            receiver = new TopNRangePercentageChunkReceiver(param.valueCondition);
            break;
        case STANDART_DEVIATION:
            receiver = new TopNStDeviationChunkReceiver();
            break;
        case DATA_AVG:
            receiver = new TopNAverageChunkReceiver();
            break;
        default:
            throw new IllegalArgumentException("Not supported calculation method");
        }
        int[] res = new int[resources.size()];
        int index = -1;
        for (int resId : resources) {
            res[++index] = resId;
        }
        // The receiver reads the cache through fsdbAcc using the same combined metric ids that
        // readCachedData uses.
        receiver.calculateAndGetValues(fsdbAcc, attrId, toCacheMetricIds(attrId, resources), topNDataContainer, mapRes2Uuid,
                                       startTime, endTime);
        if (logger.isInfoEnabled()) {
            logger.info("calculateTopNAnalysisByIncData for" + resources.size() + " resources tooks " + (System.currentTimeMillis() - st) +
                            " msec");
        }
    }

    /**
     * Holds one resource's series as parallel arrays: time[i] is the timestamp of value[i]. The
     * arrays are stored as given, not copied.
     */
    static class TimeValueSeries {

        public final long[] time;
        public final double[] value;

        TimeValueSeries(long[] time, double[] value) {
            this.time = time;
            this.value = value;
        }
    }

    /**
     * Writes one batch of observations to the cache store; it sorts in the priority queue by
     * priority, then by request id.
     */
    private class PrioritizedSaveObservations implements Runnable, Comparable<PrioritizedSaveObservations> {

        private final long requestId;
        private final FsdbConstants.Priority priority;
        private final CountDownLatch leatch;
        private final int attrId;
        private final Observations observations;
        /**
         * Written by the writer thread and read by saveToCache only after the latch opens.
         */
        private boolean result = false;

        PrioritizedSaveObservations(long requestId, FsdbConstants.Priority priority, CountDownLatch leatch, int attrId,
                                    Observations observations) {
            this.requestId = requestId;
            this.priority = priority;
            this.leatch = leatch;
            this.attrId = attrId;
            this.observations = observations;
        }

        boolean getResult() {
            return result;
        }

        @Override
        public void run() {
            try {
                // Once the cache is stopped the write is skipped and the result stays false.
                if (!checkForStop()) {
                    fsdbAcc.saveMetricData(observations.attrIds, observations.timestamps, observations.values);
                    result = true;
                }
            } catch (Exception ex) {
                logger.error("Failed to add observations to query cache for attribute:" + attrId + " Reason: " + ex.getMessage());
                logger.info(null, ex);
            } finally {
                // Counted down in finally so a waiting saveToCache is released even when the write
                // throws.
                if (leatch != null) {
                    leatch.countDown();
                }
            }
        }

        /**
         * In a PriorityBlockingQueue the smallest element runs first; when priorities differ, the
         * item whose priority has the larger ordinal compares smaller and runs first.
         */
        @Override
        public int compareTo(PrioritizedSaveObservations o) {
            if (o.priority != priority) {
                return (int)(o.priority.ordinal() - priority.ordinal());
            }
            /* we like fair execution for the same priority work items
             * we assume all requestIds are positive values for Requests */
            return (int)(requestId - o.requestId);
        }

    }

    /**
     * Splits a resource id set into chunks of at most chunkSize ids, for example 5 ids with
     * chunkSize 2 give chunks of 2, 2 and 1 and then null.
     */
    static class ResSetChunkIterator {

        final Set<Integer> resIdsSet;
        final int chunkSize;
        /**
         * Set to null once the whole set has been returned, which ends iteration.
         */
        private Iterator<Integer> it;

        ResSetChunkIterator(Set<Integer> resIdsSet, int chunkSize) {
            this.resIdsSet = resIdsSet;
            this.chunkSize = chunkSize;
            it = resIdsSet.iterator();
        }

        public Set<Integer> nextChunck() {
            if (it != null && it.hasNext()) {
                // A chunkSize of 0, or a set no larger than a chunk, returns the input set itself,
                // once, with no copy.
                if (chunkSize == 0 || resIdsSet.size() <= chunkSize) {
                    it = null;
                    return resIdsSet;
                }

                // Later chunks are new sets filled from one iterator over the input, so the input
                // must not change between calls.
                Set<Integer> nextChunk = new HashSet<Integer>(chunkSize);
                do {
                    nextChunk.add(it.next());
                } while (it.hasNext() && nextChunk.size() != chunkSize);
                assert (!nextChunk.isEmpty());
                return nextChunk;
            }
            // Returned for an empty input set and after the last chunk.
            return null;
        }
    }
}
