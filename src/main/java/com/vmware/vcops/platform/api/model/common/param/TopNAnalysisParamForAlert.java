package com.vmware.vcops.platform.api.model.common.param;

import com.galvarex.alive.common.adapter3.MetricKey;

import java.io.Serializable;

/**
 * Asks for the top limit resources or symptom metrics by their alerts over a time range.
 */
public class TopNAnalysisParamForAlert implements Serializable {

    private static final long serialVersionUID = 1702835573398224166L;

    public TopNAnalysisParam.ResourceSearchCriteria resourceSearchCriteria = new TopNAnalysisParam.ResourceSearchCriteria();

    public MetricKey metricKey;

    public Long startTime;

    public Long endTime;

    public boolean isAscending;

    public int limit;
}
