/*
 * Scores a resource by the mean of its data point values, or by its single latest value when the
 * request has no time bounds.
 */
package com.vmware.vcops.analytics.retriever.topn;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParam;

public class TopNCalculationByDataAverage extends TopNCalculationMethod {

    public TopNCalculationByDataAverage(TopNAnalysisParam param) {
        super(param);
    }

    @Override
    public double calculate(ResourceKeyUuid resourceKeyUuid, DataPointList dataPointList) {
        double avg = 0;
        double[] values = dataPointList.getValues();
        boolean takeLastValue = param.startTime == null && param.endTime == null;
        // An empty value array scores 0. Latest-value mode reads only values[0]. In range mode the
        // plain mean is used: values 2, 4 and 9 score 15 / 3 = 5.
        if (values.length > 0) {
            if (takeLastValue) {
                avg = values[0];
            } else {
                double sum = 0;
                for (double value : values) {
                    sum += value;
                }
                avg = sum / values.length;
            }
        }
        return avg;
    }

}
