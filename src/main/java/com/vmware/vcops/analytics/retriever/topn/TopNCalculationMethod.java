/*
 * Base for the scoring strategies: each subclass turns one resource's data points into a single
 * score, and the base reports the largest score of an already sorted list.
 */
package com.vmware.vcops.analytics.retriever.topn;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParam;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult.AnalysisValue;

import java.util.List;

public abstract class TopNCalculationMethod {

    protected TopNAnalysisParam param;

    public TopNCalculationMethod(TopNAnalysisParam param) {
        this.param = param;
    }

    public abstract double calculate(ResourceKeyUuid resourceKeyUuid, DataPointList dataPointList);

    /**
     * Expects the list in the order set by isAscending, so the largest score is last when
     * ascending and first otherwise. An empty list gives -1.
     */
    public double getMaxValue(List<AnalysisValue> values) {
        double maxValue = -1;
        if (!values.isEmpty()) {
            maxValue = param.isAscending ? values.get(values.size() - 1).value : values.get(0).value;
        }
        return maxValue;
    }
}
