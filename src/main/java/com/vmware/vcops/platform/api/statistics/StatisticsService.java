/*
 * Declares the trend and threshold-breach computations over a DataPointList. trend takes the data
 * and a TrendSetting, with an optional end time or start and end times, and returns a TrendResult.
 * getThresholdBreachTime compares the data with threshold data from a start time and returns a
 * ThresholdBreachResult.
 */
package com.vmware.vcops.platform.api.statistics;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.MetricValueUnitType;
import com.vmware.vcops.platform.api.model.statistics.ThresholdBreachResult;
import com.vmware.vcops.platform.api.model.statistics.TrendResult;
import com.vmware.vcops.platform.api.model.statistics.TrendSetting;

import java.util.Map;
import java.util.TreeMap;

/**
 * Trend and threshold-breach computations over metric data.
 */
public interface StatisticsService {

    TrendResult trend(DataPointList dpList, TrendSetting setting);

    TrendResult trend(DataPointList dpList, TrendSetting setting, long trendEndTime);

    TrendResult trend(DataPointList dpList, TrendSetting setting, long trendStartTime, long trendEndTime);

    ThresholdBreachResult getThresholdBreachTime(DataPointList dpList, DataPointList thresholdDpList, TrendSetting setting,
            Long breachCheckStartTime);

    /**
     * This variant also takes, for the data and for the threshold, sorted maps from long keys to
     * values per unit type.
     */
    ThresholdBreachResult getThresholdBreachTime(DataPointList dpList, DataPointList thresholdDpList,
            TreeMap<Long, Map<MetricValueUnitType, Double>> dpOffsets, TreeMap<Long, Map<MetricValueUnitType, Double>> thresholdOffsets,
            TrendSetting setting, Long breachCheckStartTime);
}
