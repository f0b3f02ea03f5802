/*
 * Tests for the numbers that the top-N calculation methods produce from a DataPointList, and for
 * how each picks a maximum from already sorted results. Every case builds its parameters with
 * param(), so the condition is always "greater than 50" and only the time range and sort order
 * change. Each calculate call passes null as its first argument, so these results come from the
 * data points and parameters alone.
 */
package com.vmware.vcops.analytics.retriever.topn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParam;
import com.vmware.vcops.platform.api.model.common.param.conditions.DoubleValueCondition;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult.AnalysisValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The per-resource values by which a top-N analysis ranks resources. */
class TopNCalculationTest {

    /**
     * A null start or end is allowed; the tests expect the missing time range to change what
     * calculate returns.
     */
    private static TopNAnalysisParam param(Long start, Long end) {
        TopNAnalysisParam param = new TopNAnalysisParam();
        param.startTime = start;
        param.endTime = end;
        param.valueCondition = new DoubleValueCondition(DoubleValueCondition.Operator.GT, 50);
        return param;
    }

    @Test
    void valueRangePercentageIsTheShareOfTimeInCondition() {
        // A range of 0 to 40 is the denominator of the percentage.
        TopNCalculationMethod range = new TopNCalculationByValueRangePercantage(param(0L, 40L));
        // times 0, 10, 20, 40 with match, no, match, match give 30 of 40
        assertEquals(75.0, range.calculate(null, new DataPointList(new long[] {0, 10, 20, 40}, new double[] {60, 10, 70, 80})));
        // whole percents only: 10 of 30 is 33
        assertEquals(33.0, range.calculate(null, new DataPointList(new long[] {0, 10, 30}, new double[] {60, 10, 10})));
        // A single matching point at time 5 is expected to count as the whole range, giving 100
        // rather than 0 of 40.
        assertEquals(100.0, range.calculate(null, new DataPointList(new long[] {5}, new double[] {60})));
        // An empty list is expected to give 0, not a division by zero or NaN.
        assertEquals(0.0, range.calculate(null, new DataPointList(new long[0], new double[0])));
        // without a time range the single last value stands
        assertEquals(42.0, new TopNCalculationByValueRangePercantage(param(null, null))
                .calculate(null, new DataPointList(new long[] {5}, new double[] {42})));
        // The percentage method is expected to report 100 as its maximum even with no results,
        // unlike the average's -1.
        assertEquals(100.0, range.getMaxValue(Collections.<AnalysisValue>emptyList()));
    }

    @Test
    void averageDeviationAndMaximum() {
        DataPointList data = new DataPointList(new long[] {1, 2, 3, 4}, new double[] {2, 4, 4, 6});
        // With a time range, the mean is expected: (2 + 4 + 4 + 6) / 4 = 4.
        assertEquals(4.0, new TopNCalculationByDataAverage(param(0L, 4L)).calculate(null, data));
        // Without a time range, 2.0 is expected, which is the value at the first point, not the
        // mean of 4.
        assertEquals(2.0, new TopNCalculationByDataAverage(param(null, null)).calculate(null, data));
        // The deviations from the mean 4 are -2, 0, 0 and 2, and their squares sum to 8. The
        // expected value divides by n - 1 = 3, so this is the sample standard deviation.
        assertEquals(Math.sqrt(8.0 / 3), new TopNCalculationByStandardDeviation(param(0L, 4L)).calculate(null, data), 1e-12);
        // A single point has no n - 1 to divide by; the test expects 0.
        assertEquals(0.0, new TopNCalculationByStandardDeviation(param(0L, 4L))
                .calculate(null, new DataPointList(new long[] {1}, new double[] {9})));

        // sorted values: the largest is last when ascending, first otherwise; -1 when none
        List<AnalysisValue> ascending = Arrays.asList(new AnalysisValue(null, 1), new AnalysisValue(null, 9));
        TopNAnalysisParam asc = param(0L, 4L);
        // The ascending flag alone decides which end of the sorted list holds the maximum.
        asc.isAscending = true;
        assertEquals(9.0, new TopNCalculationByDataAverage(asc).getMaxValue(ascending));
        assertEquals(1.0, new TopNCalculationByDataAverage(param(0L, 4L)).getMaxValue(ascending));
        assertEquals(-1.0, new TopNCalculationByDataAverage(asc).getMaxValue(Collections.<AnalysisValue>emptyList()));
    }
}
