/*
 * Scores a resource by the sample standard deviation of its data point values.
 */
package com.vmware.vcops.analytics.retriever.topn;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParam;

import org.apache.log4j.Logger;

public class TopNCalculationByStandardDeviation extends TopNCalculationMethod {

    @SuppressWarnings("unused")
    private static final Logger logger = Logger.getLogger(TopNCalculationByStandardDeviation.class);

    public TopNCalculationByStandardDeviation(TopNAnalysisParam param) {
        super(param);
    }

    /**
     * Uses the single-pass form: the sum of squares minus the squared sum divided by n, then
     * divided by n - 1, then square-rooted. For 2, 4 and 6: a = 56, b = 12, s = 56 - 144 / 3 = 8,
     * 8 / 2 = 4, and the result is sqrt 4 = 2. Fewer than two values score 0.
     */
    private static double calculateStandartDeviation(double[] dataSet) {
        int length = dataSet.length;
        if (length > 1) {
            double a = 0;
            double b = 0;
            for (double x : dataSet) {
                a += Math.pow(x, 2);
                b += x;
            }
            double s = a - Math.pow(b, 2) / length;
            return Math.sqrt(s / (length - 1));
        } else {
            return 0;
        }
    }

    @Override
    public double calculate(ResourceKeyUuid resourceKeyUuid, DataPointList dataPointList) {
        double[] values = dataPointList.getValues();
        double stdDeviationValue = calculateStandartDeviation(values);
        return stdDeviationValue;
    }
}
