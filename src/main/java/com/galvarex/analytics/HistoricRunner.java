/*
 * Replays stored metric data through threshold checking, chunk by chunk, over the part of the
 * configured historical range where data exists. run optionally deletes earlier analysis results,
 * collects the active resources and narrows the range with getAvailableTimeIntersection. For each
 * chunk it sets the analytics clock, refreshes computed metrics and queues one HistoricalLoader
 * per resource on the storage pool. It then waits until both the loaders and the threshold items
 * they queue have drained. The chunk start is saved in HistoricModeProperties before each chunk.
 * DT calculation runs every N minutes or when a chunk crosses the configured hour.
 */
package com.galvarex.analytics;

import com.galvarex.alive.FSDB.FSDBException;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.dataobject.TimeRange;
import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.alive.common.util.Pair;
import com.galvarex.alive.common.util.WorkItem;
import com.galvarex.alive.dbaccess.AlertDistributorServer;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.vcops.dt.DTProperties;
import com.vmware.vcops.dt.DTWrapper;
import com.vmware.vcops.fsdb.FsdbMain;
import com.vmware.vcops.fsdb.datareceiver.StorageThreadPool;
import com.vmware.vcops.platform.api.globalsettings.GlobalSettingsHelper;
import com.vmware.vcops.platform.api.model.common.result.DataPointMapResult;
import com.vmware.vcops.platform.api.model.common.result.TimeRangeResult;
import com.vmware.vcops.platform.common.fsdb.FsdbClient;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableTimeRangeRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.MetricDataRequest;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class HistoricRunner extends BaseThread {

    private static Logger logger = Logger.getLogger(HistoricRunner.class);

    /**
     * Runs the HistoricRunnerItem threshold checks that HistoricalLoader queues, sized by the
     * configured threshold thread count.
     */
    private final ThresholdCheckerThreadPool historicRunnerThreadPool;
    /**
     * Shared with every HistoricRunnerItem, which raise and lower it as they are scheduled. run
     * polls it to know when a chunk's threshold work is done.
     */
    private final HistoricRunnerCounter runningCount = new HistoricRunnerCounter();
    private final ComputedAndSystemMetricsRetrieverThread computedMetricsRetriever;
    private final DTProperties dtProperties;
    private final DTWrapper dtWrapper;
    private final FsdbClient fsdbClient;
    private final StorageThreadPool storageThreadPool;
    /**
     * Incremented once per chunk and passed to every loader and item of that chunk, so all work
     * from one chunk carries the same cycle number.
     */
    private long cycleNumber = 0;

    public HistoricRunner(AnalyticsConfiguration config, DTProperties dtProperties, FsdbClient fsdbClient, DTWrapper dtWrapper) {
        this.dtProperties = dtProperties;
        this.dtWrapper = dtWrapper;
        this.fsdbClient = fsdbClient;

        historicRunnerThreadPool = new ThresholdCheckerThreadPool(config.getThresholdProcessThreadCount());

        computedMetricsRetriever = new ComputedAndSystemMetricsRetrieverThread();

        // In this class it only carries HistoricalLoader items; run polls its queue length to see
        // when a chunk's loading is done.
        storageThreadPool = new StorageThreadPool(FsdbMain.fsdb.getFsdbProperties(), FsdbMain.fsdb.getFsdbAccessor(), "Historical data storage");
    }


    @Override
    public void run() {
        try {
            logger.log(CustomLogLevel.information, "Starting historical analysis");
            long startedtime = System.currentTimeMillis();

            HistoricModeProperties properties = HistoricModeProperties.getInstance();

            if (properties.isHistoricModeDBCleanup()) {
                logger.log(CustomLogLevel.information, "Performing database cleanup");
                // Cleanup runs before any chunk. The flag is then cleared and saved, so a
                // restarted run does not delete results again.
                AlertDistributorServer.getInstance().deleteAllAnalysisResults();
                properties.setHistoricModeDBCleanup(false);
                properties.storeProperties();
            }

            Collection<Integer> resourceIds = AnalyticsEngine.getActiveResourceIds();
            if (resourceIds == null || resourceIds.isEmpty()) {
                logger.warn("No active resources in Analytics cache. Historical processing will stop.");
                return;
            }

            logger.log(CustomLogLevel.information, "Historical Mode will process " + resourceIds.size() + " resources.");
            // Copied into an int array because getAvailableTimeIntersection and the chunk loop
            // take primitive ids.
            int[] resources = new int[resourceIds.size()];

            int i = 0;
            for (Integer resourceId : resourceIds) {
                resources[i++] = resourceId;
            }

            // get available ranges
            Pair<Long, Long> interval = getAvailableTimeIntersection(resources, properties.getHistoricStartTime(), properties.getHistoricEndTime());
            logger.log(CustomLogLevel.information, "Processing source data from: " +
                new Date(interval.getfirst()) + " to: " + new Date(interval.getsecond()));

            logger.log(CustomLogLevel.information, "Data chunk size: " + (properties.getHistoricChunkSizeMs() / (60 * 1000)) + " minutes.");

            if (properties.isHistoricModeRunDTFirst()) {
                // DT runs once, at the start of the narrowed interval, before any chunk. Clearing
                // and saving the flag stops a restart from repeating it.
                dtWrapper.startDTCalculationBlocking(interval.getfirst());
                properties.setHistoricModeRunDTFirst(false);
                properties.storeProperties();
            }

            // Synchronized because loaders on storage-pool threads add to it concurrently. It
            // remembers every resource that has had non-system data in any chunk so far.
            Set<Integer> availableResources = Collections.synchronizedSet(new HashSet<Integer>());

            // Starts the DT interval count at the interval start's offset within the configured
            // chunk grid. For example, a configured start of 0, an interval start of 1000000 and a
            // chunk size of 300000 give 100000 ms.
            long runningTime = (interval.getfirst() - properties.getHistoricStartTime()) % properties.getHistoricChunkSizeMs();

            // endTime is not clamped to the interval end, so the last chunk can run past it. An
            // interval of 700000 ms with 300000 ms chunks gives three chunks, the last extending
            // 200000 ms beyond the end.
            for (long starttime = interval.getfirst(); starttime < interval.getsecond(); starttime += properties.getHistoricChunkSizeMs()) {

                cycleNumber++;
                // Stop is only checked between chunks, so a chunk already started always finishes
                // loading and checking.
                if (checkStopEvent()) {
                    logger.log(CustomLogLevel.information, "Stop control received. Exiting historical processing...");
                    return;
                }

                logger.log(CustomLogLevel.information, "Processing interval from:" + new Date(starttime));
                // The chunk start is saved before the chunk is processed. After a restart this
                // chunk is done again, starting from the minute-truncated saved time.
                properties.setHistoricStartTime(starttime);
                properties.storeProperties();

                long endTime = starttime + properties.getHistoricChunkSizeMs();

                // Sets the analytics clock to the chunk start, so computed metrics and threshold
                // checks see historical time instead of wall time.
                AnalyticsTimer.setCurrentTimeInMillis(starttime);

                // Get computed and system metric values
                computedMetricsRetriever.doRun();

                // Retrieve raw data and process analytics

                for (int resourceId : resources) {
                    // This only queues a loader; the data is fetched later on a storage-pool
                    // thread.
                    processResource(properties, availableResources, starttime, resourceId, cycleNumber);
                }
                try {
                    // Loaders must drain first because they queue the threshold items. Checking
                    // runningCount earlier could find zero before any item was scheduled. An
                    // interrupt ends run without logging.
                    while (storageThreadPool.numberWorkItems() > 0) {
                        Thread.sleep(250);
                    }
                }
                catch (InterruptedException e) {
                    return;
                }

                logger.log(CustomLogLevel.information, "Waiting for threshold processing to complete");
                try {
                    // Blocks until every threshold item of this chunk has been marked unscheduled,
                    // so chunks never overlap in threshold processing.
                    while (runningCount.getCounter() > 0) {
                        Thread.sleep(250);
                    }
                }
                catch (InterruptedException e) {
                    return;
                }

                logger.log(CustomLogLevel.information, "Check to see if we should run DT calc");

                // Adds one chunk length per chunk toward the interval-based DT trigger below.
                runningTime += properties.getHistoricChunkSizeMs();
                long dtCalculationTimeInMinutes = GlobalSettingsHelper.getDTCalculationTimeInMinutes();

                if (dtCalculationTimeInMinutes < 0) {

                    // A negative value is an interval, as in DTMainThread: -30 runs DT every 30 minutes.
                    if (runningTime >= -dtCalculationTimeInMinutes * 60 * 1000) {
                        // DT runs with the chunk end, and the count restarts from zero. With -30
                        // and 5-minute chunks, runningTime reaches 1800000 after six chunks from
                        // zero.
                        dtWrapper.startDTCalculationBlocking(endTime);
                        runningTime = 0;
                    }

                }
                else {
                    // run according to clock hour

                    Calendar calendar1 = Calendar.getInstance();
                    // A non-negative setting is minutes after midnight, reduced to a whole hour;
                    // for example, 150 becomes hour 2. DT runs when the chunk starts before that
                    // hour and ends at or after it, in the default time zone.
                    calendar1.setTimeInMillis(starttime);
                    Calendar calendar2 = (Calendar)calendar1.clone();
                    calendar2.setTimeInMillis(starttime + properties.getHistoricChunkSizeMs());
                    long dtCalculationTimeInHours =  dtCalculationTimeInMinutes / 60;
                    if (calendar1.get(Calendar.HOUR_OF_DAY) < dtCalculationTimeInHours
                            && calendar2.get(Calendar.HOUR_OF_DAY) >= dtCalculationTimeInHours) {
                        dtWrapper.startDTCalculationBlocking(endTime);
                    }

                }

            }
            // Elapsed wall time is converted from milliseconds to fractional minutes.
            logger.log(CustomLogLevel.information, "Historic analysis of data is finished in "
                    + ((System.currentTimeMillis() - startedtime) / 1000.0 / 60.0) + " minutes.");
        }
        catch (FSDBException e) {
            // An FSDBException is logged twice, at error and at information level, and the thread
            // then ends. Other exceptions are not caught here.
            logger.error(e.getMessage(), e);
            logger.log(CustomLogLevel.information, null, e);
        }
    }

    /**
     * A storage-pool work item that fetches one resource's metric data for one chunk and hands it
     * to the threshold pool as a HistoricRunnerItem.
     */
    class HistoricalLoader extends WorkItem {
        final StorageThreadPool storageThreadPool;
        final HistoricModeProperties properties;
        final long starttime;
        final Set<Integer> availableResources;
        final int resourceId;
        final long cycleNumber;

        public HistoricalLoader(StorageThreadPool storageThreadPool, long starttime, HistoricModeProperties properties,
                Set<Integer> availableResources, int resourceId, long cycleNumber) {

            this.storageThreadPool = storageThreadPool;
            this.starttime = starttime;
            this.properties = properties;
            this.availableResources = availableResources;
            this.resourceId =resourceId;
            this.cycleNumber = cycleNumber;

        }
        public void run() {
            MetricDataRequest request = new MetricDataRequest(resourceId, null);
            // The end is inclusive, hence the minus one, so consecutive chunks do not share a
            // millisecond. A start of 0 with a 300000 ms chunk requests 0 to 299999.
            request.setTimeRange(starttime, starttime + properties.getHistoricChunkSizeMs() - 1);
            DataPointMapResult mapResult = fsdbClient.getMetricData(request);

            if (mapResult.isSucceededCompletely()) {
                Map<Long, DataPointList> dataReturnMap = mapResult.getDataPointsMap();
                int datapointCount = 0;
                // The first pass only counts points that are not system attributes, so the flat
                // arrays below can be sized exactly.
                for (Long attrId : dataReturnMap.keySet()) {
                    DataPointList dataReturn = dataReturnMap.get(attrId);
                    int attrKeyId = CommonUtils.getAttributeKeyId(attrId.longValue());
                    if (!AnalyticsEngine.isSystemAttribute(attrKeyId)) {
                        datapointCount += dataReturn.length();
                    }
                }
                if (datapointCount > 0) {
                    // A resource is recorded the first time a chunk brings it non-system data.
                    // From then on, empty chunks still produce work for it (see the else branch).
                    if (!availableResources.contains(resourceId)) {
                        availableResources.add(resourceId);
                        if (logger.isDebugEnabled()) {
                            logger.debug("First data portion for resource " + resourceId + " at " + new Date(starttime));
                        }
                    }
                    // Three parallel arrays: position i holds one point's attribute id, timestamp
                    // and value.
                    long[] allAttrIds = new long[datapointCount];
                    long[] timestamps = new long[datapointCount];
                    double[] values = new double[datapointCount];
                    int index = 0;
                    for (Long attrId : dataReturnMap.keySet()) {
                        int attrKeyId = CommonUtils.getAttributeKeyId(attrId.longValue());
                        if (!AnalyticsEngine.isSystemAttribute(attrKeyId)) {
                            DataPointList dataReturn = dataReturnMap.get(attrId);
                            int count = dataReturn.length();
                            // Each attribute fills a contiguous block. For example, attribute A
                            // with 3 points and B with 2 give ids A at 0 to 2 and B at 3 to 4.
                            // This pass must skip exactly the attributes the counting pass
                            // skipped, or the index would run past datapointCount.
                            Arrays.fill(allAttrIds, index, index+count, attrId.longValue());
                            System.arraycopy(dataReturn.getTimeStamps(), 0, timestamps, index, count);
                            System.arraycopy(dataReturn.getValues(), 0, values, index, count);
                            index += count;
                        }
                    }
                    Observations observations = new Observations(allAttrIds, timestamps, values);
                    ForwardData forwardData = new ForwardData(resourceId, observations, starttime);
                    // Call threshold checking
                    historicRunnerThreadPool.addWork(new HistoricRunnerItem(forwardData, runningCount, cycleNumber));
                }
                else if (availableResources.contains(resourceId)) {
                    // Resources seen with data in an earlier chunk get an empty ForwardData, so
                    // their threshold checks still run for this chunk. Resources never seen with
                    // data are skipped.
                    ForwardData forwardData = new ForwardData(resourceId, starttime);
                    historicRunnerThreadPool.addWork(new HistoricRunnerItem(forwardData, runningCount, cycleNumber));
                }
            } else {
                // If the fetch does not fully succeed, its error is logged and the resource gets
                // no threshold work for this chunk.
                logger.log(CustomLogLevel.information, mapResult.getErrorMessage());
            }
        }
    }

    private void processResource(HistoricModeProperties properties, Set<Integer> availableResources, long starttime,
            int resourceId, long cycleNumber) throws FSDBException {

        HistoricalLoader hl = new HistoricalLoader(storageThreadPool, starttime, properties, availableResources, resourceId, cycleNumber) ;
        storageThreadPool.addWork(hl);

    }

    /**
     * Intersects the time ranges available for the metrics of the given resources with the requested range.
     *
     * @param resources - resource ids
     * @param historicStartTime - requested start, milliseconds
     * @param historicEndTime - requested end, milliseconds
     * @return pair with start and end time range
     */
    private Pair<Long,Long> getAvailableTimeIntersection(int[] resources, long historicStartTime, long historicEndTime) {

        // Asks the metrics client for every metric of every resource, then for each metric's time
        // range. Ranges that do not come back fully succeeded are logged and ignored. The result
        // is the overlap between the union of the ranges that are returned and the requested
        // range.
        long time = System.currentTimeMillis();
        // MAX_VALUE and 0 mean that no range has been seen yet; the clamping below checks for
        // these markers.
        long start = Long.MAX_VALUE;
        long end = 0;

        for (int resourceId : resources) {
            AvailableMetricsRequest request = new AvailableMetricsRequest(resourceId);
            long[] metrics = fsdbClient.getAvailableMetrics(request).getMetrics();

            if (metrics != null) {
                for (long metricId : metrics) {
                    TimeRangeResult result = fsdbClient.getAvailableTimerange(new AvailableTimeRangeRequest(metricId));

                    if (result.isSucceededCompletely()) {
                        TimeRange timeRange = result.getTimeRange();
                        // Keeps the earliest start and latest end seen so far, so start and end
                        // describe the union of all metric ranges.
                        if (start > timeRange.getStartTime()) {
                            start = timeRange.getStartTime();
                        }
                        if (end < timeRange.getEndTime()) {
                            end = timeRange.getEndTime();
                        }
                        // Once the union strictly covers the requested range, the answer cannot
                        // change, so it returns the requested bounds and skips the remaining
                        // lookups.
                        if (start < historicStartTime && end > historicEndTime) {
                            return new Pair<Long, Long>(historicStartTime,historicEndTime);
                        }
                    }
                    else {
                        logger.log(CustomLogLevel.information, result.getErrorMessage());
                    }
                }
            }
        }

        // at this point each variable is either MAX_VALUE (for start) or 0 (for end), or intrinsically important (less than end or more than start)
        if (start != Long.MAX_VALUE) {
            // Clamps the union to the request. For example, data from 1000 to 9000 with a request
            // from 0 to a later time gives 1000 to 9000. If no range was found, the requested
            // bound is used unchanged.
            start = Math.max(start, historicStartTime);
        }
        else {
            start = historicStartTime;
        }
        if (end != 0) {
            end = Math.min(end, historicEndTime);
        }
        else {
            end = historicEndTime;
        }
        // Only checked when assertions are enabled. Otherwise, a start at or after the end makes
        // the chunk loop in run do nothing.
        assert (start < end);

        logger.log(CustomLogLevel.information, "getAvailableTimeIntersection took " + (System.currentTimeMillis() - time));

        return new Pair<Long,Long>(start, end);
    }



}
