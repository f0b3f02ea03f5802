package com.galvarex.alive.common.dataobject;

import java.util.List;

/**
 * Predicted points of a decomposed series, with the decomposition they came from, the end of the data that
 * was fitted and the lowest and highest predicted value with their times.
 */
public class CycledDataPointList extends DataPointList {

    private static final long serialVersionUID = -1376026428950618127L;
    private PeriodDecompositionData decompositionData;
    private Long endTime;
    private Double minData;
    private Long minDataTime;
    private Double maxData;
    private Long maxDataTime;

    public CycledDataPointList(List<Long> timeStamps, List<Double> values) {
        super(timeStamps, values);
    }

    public void setDecompositionData(PeriodDecompositionData decompositionData) {
        this.decompositionData = decompositionData;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public void setMinData(Double minData) {
        this.minData = minData;
    }

    public void setMinDataTime(Long minDataTime) {
        this.minDataTime = minDataTime;
    }

    public void setMaxData(Double maxData) {
        this.maxData = maxData;
    }

    public void setMaxDataTime(Long maxDataTime) {
        this.maxDataTime = maxDataTime;
    }

    @Override
    public String toString() {
        return "CycledDataPointList[length=" + length() + ", endTime=" + endTime + ", min=" + minData + " at "
                + minDataTime + ", max=" + maxData + " at " + maxDataTime + ", periods="
                + (decompositionData == null ? 0 : decompositionData.getNumPeriods()) + "]";
    }
}
