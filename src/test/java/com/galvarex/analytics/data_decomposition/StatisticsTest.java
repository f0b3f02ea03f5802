package com.galvarex.analytics.data_decomposition;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.util.Pair;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The statistics rules that the trend and capacity fits rest on. */
class StatisticsTest {

    @Test
    void medianAndGridRules() {
        // even length: the upper middle element
        assertEquals(3.0, Statistics.median(new double[] {4, 1, 3, 2}));
        // the cell centre; the maximum falls in the last cell, not past the grid
        assertEquals(3.0, Statistics.snapToGrid(3, 0, 10, 5));
        assertEquals(9.0, Statistics.snapToGrid(10, 0, 10, 5));
        assertArrayEquals(new double[] {0, 1.0, 9.0}, Statistics.intervalSmoothing(new double[] {7, 1, 10}, 0, 10, 5, 1));
        // an even window of 4 is narrowed to 3: 10 samples give 8 outputs, each at its window's centre
        double[] x = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        double[] y = {5, 1, 9, 2, 8, 3, 7, 4, 6, 0};
        Pair<double[], double[]> smooth = Statistics.computeAccurateMovingMedian(new Pair<>(x, y), 0, 4);
        assertArrayEquals(new double[] {1, 2, 3, 4, 5, 6, 7, 8}, smooth.getfirst());
        assertArrayEquals(new double[] {5, 2, 8, 3, 7, 4, 6, 4}, smooth.getsecond());
        // alpha 0.5 over 2 then 4 gives 3
        assertArrayEquals(new double[] {2, 3}, Statistics.exponentialMovingAverage(new double[] {2, 4}, 0.5, 0, false));
    }

    @Test
    void stepAndConstantDetection() {
        double[] step = {1, 1, 1, 1, 1, 1, 2, 2, 2, 2};
        // the part after the change covers 0.4 of the data
        assertEquals(2.0, Statistics.checkSimpleStepFunction(step, 0, 0.3));
        assertEquals(1.0, Statistics.checkSimpleStepFunction(step, 0, 0.5));
        assertNull(Statistics.checkSimpleStepFunction(new double[] {1, 2, 1}, 0, 0.1));
        assertNull(Statistics.checkSimpleStepFunction(step, 10, 0.1));

        // 2 of 10 values differ from the median: allowed at p 0.75, 3 are not
        assertEquals(5.0, Statistics.getConstantValue(new double[] {5, 5, 1, 5, 5, 5, 9, 5, 5, 5}, 0, 0.75));
        assertNull(Statistics.getConstantValue(new double[] {5, 5, 1, 5, 5, 5, 9, 5, 9, 5}, 0, 0.75));
    }

    @Test
    void fitQualityMeasures() {
        // y = 1 + 2x
        LinearFitDataType fit = Statistics.linearFit(new double[] {0, 1, 2, 3}, new double[] {1, 3, 5, 7});
        assertEquals(2.0, fit.getB(), 1e-12);
        assertEquals(1.0, fit.getA(), 1e-12);
        assertEquals(1.0, fit.getR(), 1e-12);

        // a scaled fit maps x (from the offset on) to [0, 1]
        LinearFitDataType scaled = Statistics.linearFit(new double[] {9, 10, 20, 30}, new double[] {0, 0, 10, 20}, 1, true);
        assertEquals(20.0, scaled.getB(), 1e-9);

        // constant actual values: perfect predictions give 1, errors lower it
        assertEquals(1.0, Statistics.coefficientOfDetermination(new double[] {3, 3, 3}, new double[] {3, 3, 3}, 0));
        assertTrue(Statistics.coefficientOfDetermination(new double[] {3, 3, 3}, new double[] {3, 4, 3}, 0) < 1.0);
        assertThrows(IllegalArgumentException.class,
                () -> Statistics.adjustedCoefficientOfDetermination(new double[] {1, 2}, new double[] {1, 2}, 0, -1));
        assertThrows(IllegalArgumentException.class,
                () -> Statistics.coefficientOfDetermination(new double[] {1, 2}, new double[] {1}, 0));

        // the White score of the data from the offset on: the entry before it takes no part
        double[] x = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        double[] y = {0, 2, 1, 5, 2, 8, 3, 11, 4};
        LinearFitDataType tail = Statistics.linearFit(x, y, 1, false);
        assertEquals(ChangePointDetectionUtils.calculateWhite(Arrays.copyOfRange(x, 1, 9), Arrays.copyOfRange(y, 1, 9), tail, 0),
                ChangePointDetectionUtils.calculateWhite(x, y, tail, 1), 1e-9);

        // Mann-Kendall: monotone 1, near-constant 1, 4 of 6 pairs rising 2/3
        assertEquals(1.0, Statistics.mannKendallTest(new double[] {1, 2, 3, 4, 5}, 0));
        assertEquals(1.0, Statistics.mannKendallTest(new double[] {2, 2, 2, 2}, 0));
        assertEquals(4.0 / 6, Statistics.mannKendallTest(new double[] {1, 3, 2, 4}, 0), 1e-12);
    }

    @Test
    void linearFitWithChangeDetectionCutsToTheLinearTail() {
        int n = 100;
        double[] times = new double[n];
        double[] values = new double[n];
        for (int i = 0; i < n; i++) {
            times[i] = i;
            // noise first, then a clean ramp from index 50
            values[i] = i < 50 ? (i % 2 == 0 ? 0 : 10) : 100 + i;
        }
        LinearFitEvaluator evaluator = new LinearFitEvaluator(0.999, 0.5);
        Statistics.LinearFitWithChangeDetectionResult result =
                Statistics.linearFitWithChangeDetection(times, values, 0, false, evaluator, 10, 10);
        assertTrue(result.isFitAcceptable());
        assertEquals(50, result.getCutIndex());
        assertEquals(1.0, result.getLinearFit().getB(), 1e-9);

        // pure noise: no cut is accepted, the whole-range fit comes back flagged
        double[] noise = new double[n];
        for (int i = 0; i < n; i++) {
            noise[i] = (i * 7919) % 13;
        }
        Statistics.LinearFitWithChangeDetectionResult none =
                Statistics.linearFitWithChangeDetection(times, noise, 0, false, evaluator, 10, 10);
        assertFalse(none.isFitAcceptable());
        assertEquals(0, none.getCutIndex());
    }
}
