/*
 * Turns per-resource predictive DT series (timestamps with min and max thresholds) into lists of
 * (duration in seconds, value) data points, one point per fixed interval. processDTResults checks
 * its inputs, fetches CPU count and memory capacity per resource when the max filter is chosen,
 * and hands each metric's series to processAndConvertDTDataPointList. That method dispatches to
 * the average/std-dev transform or the max/threshold transform and may then merge equal
 * neighbours. Both transforms bucket samples into intervals and emit one point per interval
 * through addSegmentWithAvg or addSegmentWithMax, using -1 where an interval has no usable data.
 * adjustDTSampleByProcessTime separately trims an already transformed map in place. All methods
 * are static and share no state besides the logger.
 */
package com.vmware.vcops.analytics.statsprovider.impl;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.common.stats.DataPoint;
import com.vmware.vcops.common.stats.StatsProviderConstants;
import com.vmware.vcops.platform.api.model.common.param.DTTransformParam;
import com.vmware.vcops.platform.api.model.common.result.MetricDataAndDTBulkResult;
import com.vmware.vcops.platform.api.model.common.result.MetricValuesResult;
import com.vmware.vcops.platform.api.model.common.result.TransformedDTBulkResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DTProcessUtil {
    private static final Log logger = LogFactory.getLog(DTProcessUtil.class);

    private static final String MEM = "mem";

    private static final int MEMORY_UNIT_CONVERSION_FACTOR = 1024;

    /**
     * Dispatch to the proper algorithm to process transformed DT data points, and transform capacity value/timestamp
     * into a specific data format.
     * @param resourceDataCachingService
     * @param dtResult
     * @param startTime
     * @return the map from resource to metric-data point list map
     */
    @SuppressWarnings("unchecked")
    public static Map<ResourceKey, Map<MetricKey, List<DataPoint>>> processDTResults(
                    IResourceDataCachingService resourceDataCachingService, MetricDataAndDTBulkResult dtResult,
                    MetricValuesResult capacityValuesResult, DTTransformParam dtTransformParam, long startTime) {
        // The result map is always returned, never null: it is empty when any required input is
        // missing. A resource appears only if at least one of its metrics produced a non-empty
        // point list.
        Map<ResourceKey, Map<MetricKey, List<DataPoint>>> statsMap =
                        new HashMap<ResourceKey, Map<MetricKey, List<DataPoint>>>();

        if (dtResult == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("DT result is null");
            }
            return statsMap;
        }

        if (dtTransformParam == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("DT transform param is null");
            }
            return statsMap;
        }

        // These transform settings are read once and applied to every resource and every metric in
        // this call.
        int intervalSize = dtTransformParam.getIntervalSize();
        String dtTransformFilterTypeName = dtTransformParam.getDtTransformFilterTypeName();
        double percentThreshold = dtTransformParam.getPercentThreshold();
        double stdDevThreshold = dtTransformParam.getStdDevThreshold();
        boolean compressStats = dtTransformParam.isCompressStats();

        // Only the predictive DTs are processed. They are keyed by resource UUID, and each
        // resource maps metric keys to their threshold series.
        Map<UUID, Map<MetricKey, DataPointList>> dataPointMap = dtResult.getPredictiveDTs();
        if (dataPointMap == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Predictive DT map is null");
            }
            return statsMap;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Predictive DT map = " + dataPointMap);
        }

        // Process the metric values for each resource
        for (Map.Entry<UUID, Map<MetricKey, DataPointList>> dataPointEntry : dataPointMap.entrySet()) {
            UUID uuid = dataPointEntry.getKey();
            if (logger.isTraceEnabled()) {
                logger.trace("Process metric values for resource " + uuid);
            }
            Double cpuCount = null;
            Double memCapacity = null;
            // Get the cpu count and memory capacity for the resource with the given uuid
            if (DTTransformFilterType.MAX_TRANSFORM_THRESHOLD_FILTER.getName()
                            .equals(dtTransformFilterTypeName)) {
                // Capacities are looked up only for the max filter, because the average filter
                // ignores capacity. Each value is null when any level of the capacity result lacks
                // it, and the max transform then emits nothing for that metric.
                cpuCount = getMetricValue(capacityValuesResult, uuid,
                                StatsProviderConstants.MK_CONFIG_HARDWARE_NUM_CPUS);
                memCapacity = getMetricValue(capacityValuesResult, uuid,
                                StatsProviderConstants.MK_MEM_GUEST_PROVISIONED);
                if (logger.isDebugEnabled()) {
                    logger.debug("For vm " + uuid + ", cpuCount=" + cpuCount + ", memCapacity=" + memCapacity);
                }
            }
            // The resolved resource key becomes the output map key and supplies the name used in
            // the skip log messages.
            ResourceKey resourceKey =
                            StatsProviderDataUtil.getAdapterBasedResourceKeyByUuid(resourceDataCachingService, uuid);
            Map<MetricKey, DataPointList> metricKeyValueMap = dataPointEntry.getValue();
            if (metricKeyValueMap == null) {
                continue;
            }
            Map<MetricKey, List<DataPoint>> newMetricKeyValueMap = new HashMap<MetricKey, List<DataPoint>>();
            for (Map.Entry<MetricKey, DataPointList> metricKeyValueEntry : metricKeyValueMap.entrySet()) {
                String metric = metricKeyValueEntry.getKey().getMetric();
                DataPointList dpList = metricKeyValueEntry.getValue();
                // A metric is treated as memory when its name contains "mem" anywhere. Memory
                // metrics get memCapacity unchanged; all others get cpuCount * 100, e.g. 4 CPUs
                // give 400. The same test decides the conversion factor on the next line.
                Double capacity = selectCapacity(metric, cpuCount, memCapacity);
                // only memory conversion is supported. we assume memory's unit is KB in DT.
                int unitConversionFactor = (metric.contains(MEM) ? MEMORY_UNIT_CONVERSION_FACTOR : 1);
                if (logger.isTraceEnabled()) {
                    logger.trace("For metric " + metric + ", capcity=" + capacity + ", unitConversionFactor="
                                    + unitConversionFactor);
                }
                // Process and convert the transformed DT results into a list of data points
                List<DataPoint> listDp =
                                processAndConvertDTDataPointList(metric, dpList, startTime, intervalSize, compressStats,
                                                dtTransformFilterTypeName, capacity, percentThreshold,
                                                stdDevThreshold, unitConversionFactor);
                // A null or empty list, for example from a missing capacity under the max filter,
                // drops only this metric. The other metrics of the resource are still kept.
                if ((listDp != null) && (listDp.size() != 0)) {
                    newMetricKeyValueMap.put(metricKeyValueEntry.getKey(), listDp);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Skip empty stats for metric "
                                        + metricKeyValueEntry.getKey().getMetric() + " for "
                                        + resourceKey.getResourceName());
                    }
                }
            }
            // Continue if no metric has stats
            if (newMetricKeyValueMap.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Skip " + resourceKey.getResourceName() + " with no stats");
                }
                continue;
            }
            // Otherwise, put the resource and metric-values into the statsMap
            statsMap.put(resourceKey, newMetricKeyValueMap);
        }
        if (logger.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("After transformation, DT Stats map: ");
            sb.append(statsMapToStr(statsMap));
            logger.trace(sb.toString());
        }
        return statsMap;
    }

    /**
     * Adjust each transformed DT sample by removing those portion of the sample data that occurred
     * before the Stats Provider time.
     * @param transformedDTBulkResult
     * @param processTimeInMs
     */
    public static void adjustDTSampleByProcessTime(TransformedDTBulkResult transformedDTBulkResult, long processTimeInMs) {
        if (transformedDTBulkResult == null) {
            return;
        }

        // This works on the transformed map held by the result and edits each point list in place:
        // leading points are removed and the first remaining point is shortened. Nothing new is
        // returned.
        Map<ResourceKey, Map<MetricKey, List<DataPoint>>> dtMap = transformedDTBulkResult.getTransformedDTMap();
        if ((dtMap == null) || (dtMap.isEmpty())) {
            return;
        }
        // Point durations are in seconds, as set by the transforms from intervalSizeInSec, so the
        // process time is converted to seconds before it is compared with them.
        long processTimeInSec = processTimeInMs / 1000;
        if (logger.isDebugEnabled()) {
            logger.debug("Process time in seconds = " + processTimeInSec);
        }
        for (Map.Entry<ResourceKey, Map<MetricKey, List<DataPoint>>> dtMapEntry : dtMap.entrySet()) {
            ResourceKey resKey = dtMapEntry.getKey();
            Map<MetricKey, List<DataPoint>> dtMetricMap = dtMapEntry.getValue();
            if (dtMetricMap.isEmpty()) {
                continue;
            }
            for (Map.Entry<MetricKey, List<DataPoint>> dtEntry : dtMetricMap.entrySet()) {
                MetricKey metric = dtEntry.getKey();
                List<DataPoint> dtList = dtEntry.getValue();
                if ((dtList == null) || (dtList.isEmpty())) {
                    continue;
                }
                int dtListSize = dtList.size();
                int startIndex = -1;
                long sumDurationTillStart = 0;
                long sumDurationTillEnd = 0;
                long subDuration = 0;
                // The loop walks cumulative durations to find the point whose span [start, end)
                // contains the process time. For example, with durations 300, 300, 300 and a
                // process time of 450 s, index 0 covers [0,300) and does not match. Index 1 covers
                // [300,600) and matches, giving startIndex 1 and subDuration 150.
                for (int i = 0; i < dtListSize; i++) {
                    sumDurationTillEnd = sumDurationTillStart + dtList.get(i).getDuration();
                    if ((sumDurationTillStart <= processTimeInSec) && (sumDurationTillEnd > processTimeInSec)) {
                        startIndex = i;
                        subDuration = processTimeInSec - sumDurationTillStart;
                        break;
                    }
                    sumDurationTillStart = sumDurationTillEnd;
                }
                // Adjust the dtList
                if (startIndex >= 0) {
                    if (startIndex > 0) {
                        dtList.subList(0, startIndex).clear();
                    }
                    // Subtract subDuration
                    if (subDuration > 0) {
                        DataPoint dp = dtList.get(0);
                        long duration = dp.getDuration();
                        dp.setDuration(duration - subDuration);
                    }
                } else {
                    // Only the last entry is needed.
                    dtList.subList(0, dtListSize - 1).clear();
                    // and set its value to -1 to indicate no DT data
                    dtList.get(0).setValue(-1);
                }
                if (logger.isTraceEnabled()) {
                    logger.trace("Adjusting data point list for metric " + metric + " and resource "
                                    + resKey.getResourceName() + " to " + dtList);
                }
            }
        }
    }

    /**
     * Util method/s to convert a Stats map to a String

     * @param statsMap
     * @return
     */
    public static String statsMapToStr(Map<ResourceKey, Map<MetricKey, List<DataPoint>>> statsMap) {
        // Produces one "Resource <name>" line per resource, followed by one "<metric>: <point
        // list>" line per metric. It is used only for trace logging of the transformed map.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<ResourceKey, Map<MetricKey, List<DataPoint>>> statsEntry : statsMap.entrySet()) {
            ResourceKey resourceKey = statsEntry.getKey();
            sb.append("\nResource ").append(resourceKey.getResourceName()).append("\n");
            Map<MetricKey, List<DataPoint>> metricKeyValueMap = statsEntry.getValue();
            for (Map.Entry<MetricKey, List<DataPoint>> metricKeyValueEntry : metricKeyValueMap.entrySet()) {
                sb.append(
                                metricKeyValueEntry.getKey().getMetric() + ": "
                                                + metricKeyValueEntry.getValue()).append("\n");
            }// end for
        }// end for
        return sb.toString();
    }

    /**
     * Get the value for the metric from the MetricValuesResult
     * @param metricValuesResult
     * @param uuid
     * @param metric
     * @return
     */
    private static Double getMetricValue(MetricValuesResult metricValuesResult, UUID uuid,
                    MetricKey metric) {
        // Each missing level (result, uuid, per-resource values, metric map, metric entry) yields
        // null. The caller treats null as capacity unavailable.
        if (metricValuesResult == null) {
            return null;
        }
        if (uuid == null) {
            return null;
        }
        Map<UUID, MetricValuesResult.MetricValues> metricValuesMap = metricValuesResult.getMetricValues();
        if (metricValuesMap == null) {
            return null;
        }
        MetricValuesResult.MetricValues metricValues = metricValuesMap.get(uuid);
        if (metricValues == null) {
            return null;
        }

        Map<MetricKey, MetricValuesResult.MetricValue> metricKeyValueMap = metricValues.metricValues;
        if (metricKeyValueMap == null) {
            return null;
        }

        MetricValuesResult.MetricValue metricValue = metricKeyValueMap.get(metric);
        if (metricValue == null) {
            return null;
        }

        return metricValue.value;
    }
    /**
     * Process a DT data point list (consisting of min and max thresholds) to transform the data.
     * Convert the data into a list of data points where each data point contains the duration and the
     * value. If the value is -1, it indicates that there is no DT data.
     *
     * @param metric
     * @param dpList
     * @param startTime
     * @param intervalSize
     * @param compressStats
     * @param dtTransformFilterTypeName
     * @param capacity
     * @param percentThreshold
     * @param stdDevThreshold
     * @param unitConversionFactor
     *
     * @return
     */
    private static List<DataPoint> processAndConvertDTDataPointList(String metric, DataPointList dpList,
                    long startTime, int intervalSize, boolean compressStats, String dtTransformFilterTypeName, Double capacity,
                    double percentThreshold, double stdDevThreshold, int unitConversionFactor) {
        // A fresh list is returned, empty when the series or any of its threshold arrays is
        // missing. A null timestamp array or empty min/max arrays therefore make the caller skip
        // the metric.
        List<DataPoint> listDp = new ArrayList<DataPoint>();
        if (dpList == null) {
            return listDp;
        }
        long[] timestamps = dpList.getTimeStamps();
        double[] minThresholds = dpList.getMinThresholds();
        double[] maxThresholds = dpList.getMaxThresholds();
        if ((timestamps == null) || (minThresholds == null) || (minThresholds.length == 0)
                        || (maxThresholds == null) || (maxThresholds.length == 0)) {
            return listDp;
        }
        // Transform Data
        if (DTTransformFilterType.AVG_TRANSFORM_STDDEV_FILTER.getName().equals(
                        dtTransformFilterTypeName)) {
            transformWithAvgTransformStdDevFilter(metric, timestamps, maxThresholds, minThresholds,
                            startTime, intervalSize, stdDevThreshold, unitConversionFactor, listDp);
        } else {
            if (!DTTransformFilterType.MAX_TRANSFORM_THRESHOLD_FILTER.getName().equals(
                            dtTransformFilterTypeName)) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Undefined DT transform filter type: " + dtTransformFilterTypeName
                                    + ". Default to "
                                    + DTTransformFilterType.MAX_TRANSFORM_THRESHOLD_FILTER.getName());
                }
            }
            transformWithMaxTransformThresholdFilter(metric, timestamps, maxThresholds,
                            minThresholds, startTime, intervalSize, capacity, percentThreshold,
                            unitConversionFactor, listDp);
        }// end else
        if (logger.isTraceEnabled()) {
            logger.trace("For metric " + metric + ", before compression,  dp list = " + listDp);
        }
        // Compression is applied after the transform, so it sees the -1 placeholders and merges
        // runs of them as well.
        if (compressStats) {
            List<DataPoint> compressedDps = compressDataPoints(listDp);
            return compressedDps;
        }

        return listDp;
    }

    /**
     * Choose between cpu count and memory capacity
     * @param metric
     * @param cpuCount
     * @param memCapacity
     * @return
     */
    private static Double selectCapacity(String metric, Double cpuCount,
                    Double memCapacity) {
        // For example, a CPU count of 4 becomes a capacity of 400, which percentThreshold is then
        // taken against. A null CPU count stays null instead of failing on unboxing.
        if (metric.contains(MEM)) {
            // Memory capacity is returned unscaled
            return memCapacity;
        } else {
            return (cpuCount == null ? null : cpuCount * 100);
        }
    }

    /**
     * Transform the data using MaxTransformThresholdFilter algorithm
     * @param metric
     * @param timestamps
     * @param maxThresholds
     * @param minThresholds
     * @param startTime
     * @param intervalSize
     * @param capacity
     * @param percentThreshold
     * @param unitConversionFactor
     * @param listDp
     */
    private static void transformWithMaxTransformThresholdFilter(String metric, long[] timestamps,
                    double[] maxThresholds, double[] minThresholds, long startTime, int intervalSize,
                    Double capacity, double percentThreshold, int unitConversionFactor,
                    List<DataPoint> listDp) {

        // Without capacity no threshold can be built, so the list stays empty. processDTResults
        // then drops this metric.
        if (capacity == null) {
            if (logger.isWarnEnabled()) {
                logger.warn("Capacity is not available for metric " + metric
                                + ". No DT data will be processed and sent for this metric.");
            }
            return;
        }
        // The threshold is percentThreshold percent of capacity. For example, capacity 400 and
        // percentThreshold 10 give 40, so a sample with max - min above 40 is not counted.
        double threshold = (capacity * percentThreshold) / 100;
        if (logger.isTraceEnabled()) {
            logger.trace("For metric " + metric + ", threshold = " + threshold);
        }

        // intervalSize is in minutes. For example, 5 gives 300 s, and the first segment spans
        // [startTime, startTime + 300000 ms). Timestamps are compared in milliseconds, while
        // points carry seconds.
        int intervalSizeInSec = intervalSize * 60;
        long intervalSizeInMillisec = intervalSizeInSec * 1000;
        long segmentEndTime = startTime + intervalSizeInMillisec;
        double max = 0;
        double min = Double.MAX_VALUE;
        int count = 0;

        // Samples are expected in ascending time order. A sample past the current segment end
        // closes that one segment and moves the end forward by exactly one interval. The sample
        // then counts toward the new segment.
        for (int i = 0; i < timestamps.length; i++) {
            if (timestamps[i] < startTime) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Discard DT data point, i=" + i + ", timestamps[i]="
                                    + timestamps[i] + ", maxThresholds[i]=" + maxThresholds[i]
                                    + ", minThresholds[i]=" + minThresholds[i] + ", startTime="
                                    + startTime);
                }
                continue;
            }
            // The finished segment is emitted before this sample is counted, and max, min and
            // count are reset so that segments never mix samples.
            if (timestamps[i] >= segmentEndTime) {
                addSegmentWithMax(max, min, count, threshold, intervalSizeInSec,
                                unitConversionFactor, listDp);
                segmentEndTime += intervalSizeInMillisec;
                // Reset for next segment
                max = 0;
                min = Double.MAX_VALUE;
                count = 0;
            }
            double maxThreshold = maxThresholds[i];
            double minThreshold = minThresholds[i];
            // Discard DTs if max - min > threshold; otherwise,
            // get the max threshold so far and increase count
            if ((maxThreshold - minThreshold) > threshold) {
                // A discarded sample does not raise count. A segment whose samples were all too
                // wide therefore ends with count 0 and becomes a -1 point.
                continue;
            }
            count++;
            if (max < maxThreshold) {
                max = maxThreshold;
            }
            if (min > minThreshold) {
                min = minThreshold;
            }
        }
        // The last open segment is always emitted, even with count 0, so a metric with known
        // capacity yields at least one point.
        addSegmentWithMax(max, min, count, threshold, intervalSizeInSec, unitConversionFactor,
                        listDp);
    }

    /**
     * Transform the data using AverageTransTransformStdDevFilter algorithm
     * @param metric
     * @param timestamps
     * @param maxThresholds
     * @param minThresholds
     * @param startTime
     * @param intervalSize
     * @param stdDevThreshold
     * @param unitConversionFactor
     * @param listDp
     */
    private static void transformWithAvgTransformStdDevFilter(String metric, long[] timestamps,
                    double[] maxThresholds, double[] minThresholds, long startTime, int intervalSize,
                    double stdDevThreshold, int unitConversionFactor, List<DataPoint> listDp) {

        // Get average thresholds into an array
        double[] avgThresholds = new double[timestamps.length];
        // Each sample is reduced to the midpoint of its min and max, divided by the unit factor.
        // For example, for memory, min 2048 and max 4096 give (2048 + 4096) / 2048 = 3.
        for (int i = 0; i < timestamps.length; i++) {
            avgThresholds[i] = ((minThresholds[i] + maxThresholds[i]) / (2 * unitConversionFactor));
        }
        if (logger.isTraceEnabled()) {
            logger.trace("For metric " + metric + ", avgThrsholds = " + Arrays.toString(avgThresholds));
        }

        // Segments use the same windows as the max filter: intervalSize minutes converted to
        // seconds for point durations and to milliseconds for timestamp comparison.
        int intervalSizeInSec = intervalSize * 60;
        long intervalSizeInMillisec = intervalSizeInSec * 1000;
        long segmentEndTime = startTime + intervalSizeInMillisec;
        double sum = 0;
        double sumSquare = 0;
        int count = 0;

        // Unlike the max filter, no sample is discarded individually here. Filtering happens per
        // segment in addSegmentWithAvg, based on the spread of the midpoints.
        for (int i = 0; i < timestamps.length; i++) {
            // Skip if timestamp is earlier than startTime
            if (timestamps[i] < startTime) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Discard DT data point, i=" + i + ", timestamps[i]=" + timestamps[i]
                                    + ", avgThresholds[i]=" + avgThresholds[i] + ", startTime=" + startTime);
                }
                continue;
            }

            // If the timestamp exceeds the segment end time, start with
            // the next segment
            if (timestamps[i] >= segmentEndTime) {
                // The finished segment's sums are turned into one point before this sample starts
                // the next segment's sum, sum of squares and count.
                addSegmentWithAvg(sum, count, sumSquare, stdDevThreshold, intervalSizeInSec, listDp);
                // Reset for next segment
                count = 0;
                sum = 0;
                sumSquare = 0;
                segmentEndTime += intervalSizeInMillisec;
            }
            // Compute total of average values of metrics and their square for current segment
            double averageThreshold = avgThresholds[i];
            count++;
            sum += averageThreshold;
            sumSquare += averageThreshold * averageThreshold;
        }// end for
        // The last segment is always emitted, so a series with timestamps but no sample at or
        // after startTime yields a single -1 point.
        addSegmentWithAvg(sum, count, sumSquare, stdDevThreshold, intervalSizeInSec, listDp);
    }

    /**
     * Add a DataPoint segment using the max threshold of a specific period.
     * @param max
     * @param min
     * @param count
     * @param threshold
     * @param intervalSizeInSec
     * @param unitConversionFactor
     * @param listDp
     */
    private static void addSegmentWithMax(double max, double min, int count, double threshold,
                    int intervalSizeInSec, int unitConversionFactor, List<DataPoint> listDp) {
        if (logger.isTraceEnabled()) {
            logger.trace("Adding segment with count=" + count + ", max=" + max + ", min="
                            + min + ", threshold=" + threshold + ", unitConversionFactor="
                            + unitConversionFactor);
        }
        // A point carries the segment max only when at least one sample counted and the range fits
        // the threshold. For example, count 3, max 120, min 100 and threshold 40 give (300, 120).
        // A memory max of 2048000 gives 2048000 / 1024 = 2000, with the long cast dropping any
        // fraction. With count 0, min is still Double.MAX_VALUE, so max >= min fails as well.
        if ((count > 0) && (max >= min) && ((max - min) <= threshold)) {
            listDp.add(new DataPoint(intervalSizeInSec, (long) (max / unitConversionFactor)));
        } else {
            listDp.add(new DataPoint(intervalSizeInSec, -1));
        }
    }

    /**
     * Add a DataPoint segment using the average values over a a specific period.
     * @param sum
     * @param count
     * @param sumSquare
     * @param stdDevThreshold
     * @param intervalSizeInSec
     * @param listDp
     */
    private static void addSegmentWithAvg(double sum, int count, double sumSquare,
                    double stdDevThreshold, int intervalSizeInSec, List<DataPoint> listDp) {
        if (logger.isTraceEnabled()) {
            logger.trace("Adding segment with sum=" + sum + ", count = " + count
                            + ", and sumsquare=" + sumSquare + ", stdDevThreshold="
                            + stdDevThreshold);
        }
        // Convert the average thresholds to the Stats Provider value.
        // Compute the mean and standard deviation of the average threshold for
        // the segment
        if (count > 0) {
            // The variance is computed as mean of squares minus square of mean, with both terms
            // rounded to 3 decimals. For example, midpoints 2 and 4 give mean 3, mean of squares
            // (4 + 16) / 2 = 10, square of mean 9 and std-dev 1.
            double average = sum / count;
            Double avgSumSquare = sumSquare / count;
            // Round off to 3 decimal places to get around approximation error
            Double truncatedAvgSumSquare =
                            new BigDecimal(avgSumSquare.doubleValue()).setScale(3,
                                            BigDecimal.ROUND_HALF_UP).doubleValue();
            Double avgSquare = Math.pow(average, 2);
            Double truncatedAvgSquare =
                            new BigDecimal(avgSquare.doubleValue()).setScale(3,
                                            BigDecimal.ROUND_HALF_UP).doubleValue();
            if (logger.isTraceEnabled()) {
                logger.trace("avg=" + average + ", avgSumSquare="
                                + avgSumSquare + ", truncatedAvgSumSquare="
                                + truncatedAvgSumSquare + ", avgSquare=" + avgSquare
                                + ", truncatedAvgSquare=" + truncatedAvgSquare);
            }
            // Even after rounding, the difference can be negative. Stopping here with -1 avoids
            // taking Math.sqrt of a negative number, which would yield NaN.
            if (truncatedAvgSumSquare < truncatedAvgSquare) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Truncated avg sum square " + avgSumSquare
                                    + " is less than truncated avg square "
                                    + avgSquare + ". Can't compute standard deviation.");
                }
                listDp.add(new DataPoint(intervalSizeInSec, -1));
                return;
            }
            double stdDev = Math.sqrt((truncatedAvgSumSquare - truncatedAvgSquare));
            if (logger.isTraceEnabled()) {
                logger.trace("stdDev=" + stdDev);
            }
            // A std-dev equal to the threshold still passes. The mean is cast to long, so with
            // mean 3.7 the point value is 3.
            if (stdDev <= stdDevThreshold) {
                listDp.add(new DataPoint(intervalSizeInSec, (long) average));
            } else {
                listDp.add(new DataPoint(intervalSizeInSec, -1));
            }
        } else {
            // A segment with no samples at or after startTime gets the -1 marker, matching the max
            // filter's empty case.
            listDp.add(new DataPoint(intervalSizeInSec, -1));
        }
    }

    /**
     * Runs of adjacent points with equal values are merged by summing their durations, so the
     * total duration is kept. For example, (300,5),(300,5),(300,-1),(300,5) becomes
     * (600,5),(300,-1),(300,5); equal values that are not adjacent stay separate.
     */
    private static List<DataPoint> compressDataPoints(List<DataPoint> listDp) {
        List<DataPoint> compressedDataPoints = new ArrayList<DataPoint>();
        if ((listDp == null) || (listDp.isEmpty())) {
            return compressedDataPoints;
        }

        long duration = listDp.get(0).getDuration();
        long value = listDp.get(0).getValue();
        for (int i = 1; i < listDp.size(); i++) {
            if (listDp.get(i).getValue() == value) {
                duration += listDp.get(i).getDuration();
            } else {
                compressedDataPoints.add(new DataPoint(duration, value));
                duration = listDp.get(i).getDuration();
                value = listDp.get(i).getValue();
            }
        }
        compressedDataPoints.add(new DataPoint(duration, value));
        return compressedDataPoints;
    }
}
