/*
 * Fits a decomposition model to a metric's data points and uses it to produce a trend series, a
 * forecast series or a threshold-breach result. Each call builds a fresh DataDecomposer from the
 * configuration given at construction, so calls share no model state. The trend overloads all end
 * in the four-argument form: the end time defaults to the last timestamp and the start time to the
 * first. Predicted points are sampled at the setting's interval, with time passed to the model in
 * seconds since the first data point.
 */
package com.galvarex.analytics.statistics;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.MetricValueUnitType;
import com.galvarex.alive.common.util.DataDecomposerParameters;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsTimer;
import com.galvarex.analytics.data_decomposition.DataDecomposer;
import com.galvarex.analytics.data_decomposition.DataDecomposerConfig;
import com.galvarex.analytics.data_decomposition.DataDecompositionObject;
import com.vmware.vcops.platform.api.model.statistics.ThresholdBreachResult;
import com.vmware.vcops.platform.api.model.statistics.TrendResult;
import com.vmware.vcops.platform.api.model.statistics.TrendSetting;
import com.vmware.vcops.platform.api.statistics.StatisticsService;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class StatisticsServiceImpl
        implements StatisticsService {

    private static Logger logger = Logger.getLogger(StatisticsServiceImpl.class);
    
    private AnalyticsConfiguration config;

    public StatisticsServiceImpl(AnalyticsConfiguration config) {
        this.config = config;
    }

    @Override
    public TrendResult trend(DataPointList dpList, TrendSetting setting) {
        long[] timestamps = dpList.getTimeStamps();
        // An empty list fails here with an index exception before the assertion in the next
        // overload is reached.
        long trendEndTime = timestamps[timestamps.length - 1];
        return trend(dpList, setting, trendEndTime);
    }

    @Override
    public TrendResult trend(DataPointList dpList, TrendSetting setting, long trendEndTime) {
        // The assertion only runs when the JVM enables assertions, so callers must not rely on it.
        assert(!dpList.isEmpty());
        return trend(dpList, setting, dpList.getTimeStamps()[0], trendEndTime);
    }

    @Override
    public TrendResult trend(DataPointList dpList, TrendSetting setting, long trendStartTime, long trendEndTime) {
        assert(!dpList.isEmpty());

        if (logger.isDebugEnabled()) {
            logger.debug("Input for trend:");
            logger.debug(dpList);
        }

        DataDecomposer decomposer = new DataDecomposer(DataDecomposerConfig.fromAnalyticsConfiguration(config));
        DataDecomposerParameters params = getDataDecomposerParams();
        DataDecompositionObject ddo = decomposer.getDataDecompositionObject(dpList, params, setting.isSmoothingEnabled(), config);
        // Without a fit, the result is marked unsuccessful and neither series is computed.
        if (!ddo.hasFit()) {
            if (logger.isDebugEnabled()) {
                logger.debug("No fit");
            }
            return new TrendResult(false, null, null);
        }

        long[] timestamps = dpList.getTimeStamps();
        long baseTime = timestamps[0];

        // Clamps the start to the first data point: a requested start of 1000 with data beginning
        // at 5000 becomes 5000.
        if (baseTime > trendStartTime)
            trendStartTime = baseTime;
        // The interval length is the step between consecutive predicted points in both series.
        long durationMillis = setting.getTimeInterval().getDurationMillis();

        DataPointList trendDPList = null;
        if (setting.isTrendEnabled()) {
            trendDPList = getPredictedDataPoints(ddo, trendStartTime, trendEndTime, durationMillis, baseTime);
        }

        DataPointList forecastDPList = null;
        if (setting.getForecastCount() > 0) {
            // The forecast starts one interval after the trend end. For an end time T, a one-hour
            // interval and a count of 3, it covers T+1h to T+3h inclusive, at most three points.
            long forecastStartTime = trendEndTime + durationMillis;
            long forecastEndTime = trendEndTime + durationMillis * setting.getForecastCount();
            forecastDPList = getPredictedDataPoints(ddo, forecastStartTime, forecastEndTime, durationMillis, baseTime);
        }

        // Series that were not requested stay null in the result.
        TrendResult result = new TrendResult(true, trendDPList, forecastDPList);

        if (logger.isDebugEnabled()) {
            logger.debug(result);
        }

        return result;
    }

    @Override
    public ThresholdBreachResult getThresholdBreachTime(DataPointList dpList, DataPointList thresholdDpList,
                                                        TrendSetting setting, Long breachCheckStartTime) {
        // Delegates with no offsets for either the data or the threshold.
        return getThresholdBreachTime(dpList, thresholdDpList, null, null, setting, breachCheckStartTime);
    }

    @Override
    public ThresholdBreachResult getThresholdBreachTime(DataPointList dpList, DataPointList thresholdDpList,
                                                        TreeMap<Long, Map<MetricValueUnitType, Double>> dpOffsets,
                                                        TreeMap<Long, Map<MetricValueUnitType, Double>> thresholdOffsets,
                                                        TrendSetting setting, Long breachCheckStartTime) {
        assert(!dpList.isEmpty() && !thresholdDpList.isEmpty());

        if (logger.isDebugEnabled()) {
            logger.debug("Input for threshold breach:");
            logger.debug(dpList);
            logger.debug(thresholdDpList);
        }

        long[] timestamps = dpList.getTimeStamps();

        // One configuration feeds two independent decomposers: one models the data and the other
        // models the threshold series.
        DataDecomposerConfig ddConfig = DataDecomposerConfig.fromAnalyticsConfiguration(config);
        DataDecomposer decomposer = new DataDecomposer(ddConfig);
        DataDecomposerParameters params = getDataDecomposerParams();
        DataDecompositionObject ddo = decomposer.getDataDecompositionObject(dpList, params, setting.isSmoothingEnabled(), config);

        DataDecomposer thresholdDecomposer = new DataDecomposer(ddConfig);
        DataDecomposerParameters thresholdParams = getDataDecomposerParams();
        DataDecompositionObject thresholdDdo = thresholdDecomposer.getDataDecompositionObject(thresholdDpList, thresholdParams, setting.isSmoothingEnabled(), config);
        
        // Passes the span and point count of the data, the threshold model, both offset maps and
        // the configured window, probability and look-ahead days. The check start falls back to
        // AnalyticsTimer's current time when the caller passes null.
        ThresholdBreachResult result = ddo.getDateOfFutureBreach(timestamps[0], timestamps[timestamps.length-1],
                                                                 timestamps.length, thresholdDdo, 
                                                                 dpOffsets, thresholdOffsets, true,
                                                                 config.getWindowSizeHours(),
                                                                 config.getDesiredProbability(),
                                                                 config.getCapacityMaxDaysToLookAhead(),
                                                                 breachCheckStartTime == null ? AnalyticsTimer.getCurrentTimeInMillis() : breachCheckStartTime);

        if (logger.isDebugEnabled()) {
            logger.debug(result);
        }

        return result;
    }

    /**
     * Each call builds a new parameter object from the current configuration values, so the data
     * and threshold decompositions get separate instances.
     */
    private DataDecomposerParameters getDataDecomposerParams() {
        DataDecomposerParameters params = new DataDecomposerParameters();
        params.setDesiredProbability(config.getDesiredProbability());
        params.setMaxDaysForCapacity(config.getCapacityMaxDaysToLookAhead());
        return params;
    }

    /**
     * Samples the model from startTime to endTime inclusive. Timestamps where the model returns
     * null are skipped, so the output can have gaps, but the two lists stay aligned index by
     * index. If startTime is after endTime the result is empty. Each offset is converted to
     * seconds: a point 90,000 ms after baseTime is evaluated at 90.0.
     */
    private DataPointList getPredictedDataPoints(DataDecompositionObject ddo,
                                                 long startTime, long endTime,
                                                 long timeIntervalMillis, long baseTime) {
        Collection<Long> timestamps = new LinkedList<Long>();
        Collection<Double> values = new LinkedList<Double>();
        for (long curTime = startTime; curTime <= endTime; curTime += timeIntervalMillis) {
            double normalizedTimeSec = (curTime - baseTime)*0.001;
            Double curValue = ddo.getPredictableComponent(normalizedTimeSec);
            if (curValue != null) {
                timestamps.add(curTime);
                values.add(curValue);
            }
        }

        return new DataPointList(timestamps, values);
    }
}
