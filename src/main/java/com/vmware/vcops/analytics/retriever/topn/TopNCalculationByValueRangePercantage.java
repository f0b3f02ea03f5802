/*
 * Scores a resource by the percentage of its time span during which its values satisfy the
 * request's value condition. Its maximum is fixed at 100 rather than taken from the scores.
 */
package com.vmware.vcops.analytics.retriever.topn;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParam;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult.AnalysisValue;

import java.util.List;

import org.apache.log4j.Logger;

public class TopNCalculationByValueRangePercantage extends TopNCalculationMethod {

    @SuppressWarnings("unused")
    private static final Logger logger = Logger.getLogger(TopNCalculationByValueRangePercantage.class);

    public TopNCalculationByValueRangePercantage(TopNAnalysisParam param) {
        super(param);
    }

    @Override
    public double calculate(ResourceKeyUuid resourceKeyUuid, DataPointList dataPointList) {
        double percentage = 0;
        DataPointList dpList = dataPointList;
        if (dpList.length() > 0) {
            double[] values = dpList.getValues();
            boolean takeLastValue = param.startTime == null && param.endTime == null;
            // In latest-value mode the single value is returned unchanged; the condition is not
            // applied.
            if (takeLastValue) {
                assert values.length == 1;
                percentage = values[0];
            } else {
                long[] timeStamps = dpList.getTimeStamps();
                // A single point in range mode has no span to measure, so the score is all or
                // nothing: 100 if the value matches, 0 if it does not.
                if (timeStamps.length == 1) {
                    assert values.length == 1;
                    percentage = param.valueCondition.isTrue(values[0]) ? 100 : 0;
                } else {
                    // A matching run opens at the timestamp of its first matching point and closes
                    // at the timestamp of the next non-matching point; a run still open at the end
                    // closes at the last timestamp. For timestamps 0, 10, 20 and 30 with matches
                    // at the first, second and fourth points, the runs are 0 to 20 and 30 to 30.
                    // valueTime is 20, and the long division 2000 / 30 gives 66. If the first and
                    // last timestamps are equal, the long division throws ArithmeticException.
                    long lastTimeStamp = timeStamps[timeStamps.length - 1];
                    long totalTime = lastTimeStamp - timeStamps[0];
                    long valueTime = 0;
                    boolean valueChanged = true;
                    long valueTimeStamp = 0;
                    for (int i = 0; i < values.length; i++) {
                        if (param.valueCondition.isTrue(values[i])) {
                            if (valueChanged) {
                                valueTimeStamp = timeStamps[i];
                                valueChanged = false;
                            }
                        } else {
                            if (!valueChanged) {
                                valueTime += (timeStamps[i] - valueTimeStamp);
                                valueChanged = true;
                            }
                        }
                    }
                    if (!valueChanged) {
                        valueTime += (lastTimeStamp - valueTimeStamp);
                    }
                    percentage = (valueTime * 100) / totalTime;
                }
            }
        }
        return percentage;
    }

    @Override
    public double getMaxValue(List<AnalysisValue> values) {
        return 100;
    }
}
