package com.galvarex.analytics.data_decomposition;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.MetricValueUnitType;
import com.galvarex.alive.common.util.DataDecomposerParameters;
import com.galvarex.analytics.data_decomposition.functions.Function;
import com.galvarex.analytics.data_decomposition.functions.Constant;
import com.galvarex.analytics.data_decomposition.functions.LinearComponent;
import com.galvarex.analytics.data_decomposition.functions.PieceWiseLinearFunction;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Capacity forecasting: a metric's history decomposed into a trend, when it crosses its threshold, and what that leaves of capacity. */
class DataDecompositionObjectTest {

    private static final long HOUR = 3600000L;
    private static final long START = 1_600_000_000_000L;
    /** the key under which offsets for "now" are stored */
    private static final long NOW_KEY = 4575762000000L;

    /** a metric rising by 1 an hour from 0 over 48 hourly points, against a flat threshold of 100 */
    private static DataDecompositionObject trend() {
        DataDecompositionObject ddo = new DataDecompositionObject();
        ddo.addFunction(new LinearComponent(1.0 / 3600, 0));
        return ddo;
    }

    private static DataDecompositionObject threshold() {
        DataDecompositionObject ddo = new DataDecompositionObject();
        ddo.addFunction(new LinearComponent(0, 100));
        return ddo;
    }

    @Test
    void growingMetricIsDecomposedAndForecastToBreach() {
        // two weeks of hourly samples: growing by 1 an hour with a daily swing of 20
        int n = 14 * 24;
        long[] time = new long[n];
        double[] value = new double[n];
        for (int i = 0; i < n; i++) {
            time[i] = START + i * HOUR;
            value[i] = 100 + i + 20 * Math.sin(2 * Math.PI * i / 24.0);
        }
        DataDecompositionObject ddo = new DataDecomposer(new DataDecomposerConfig()).getDataDecomposition(time, value);
        assertTrue(ddo.hasFit());
        // the trend goes on: 100 + 480 at day 20
        assertEquals(580, ddo.getPredictableComponent(20 * 86400.0), 580 * 0.02);
        DataDecompositionObject threshold = new DataDecompositionObject();
        threshold.addFunction(new LinearComponent(0, 600));
        String breach = ddo.getDateOfFutureBreach(START, time[n - 1], n, threshold, true, 24, 0.5, 60, 0).toString();
        // 600 is crossed about 500 hours in, within the daily window that starts then
        long breachTime = Long.parseLong(breach.substring("BREACHED at ".length()));
        assertTrue(Math.abs(breachTime - (START + 500 * HOUR)) <= 24 * HOUR, breach);
    }

    @Test
    void forecastBreachGivesCapacity() {
        DataDecompositionObject ddo = trend();
        // 24 h windows start 5 minutes after the data end: the one at 96h05 is the first above 100 half the time
        Object result = ddo.getDateOfFutureBreach(START, START + 48 * HOUR, 49, threshold(), true, 24, 0.5, 30, 0);
        long breach = START + 96 * HOUR + 300000;
        assertEquals("BREACHED at " + breach, result.toString());
        // 4 days of 0..30 days
        assertEquals(13, ddo.getCapacity(START, breach, 0, 30));
        assertEquals(100, ddo.getCapacity(START, START + 40 * 24 * HOUR, 0, 30));

        // below a lower threshold from the first window on; not above within 2 days; a missing fit can't tell
        assertEquals("BREACHED at " + (START + 48 * HOUR + 300000),
                ddo.getDateOfFutureBreach(START, START + 48 * HOUR, 49, threshold(), false, 24, 0.5, 30, 0).toString());
        assertEquals("NO_BREACH", ddo.getDateOfFutureBreach(START, START + 48 * HOUR, 49, threshold(), true, 24, 0.5, 2, 0).toString());
        assertEquals("NO_FIT", ddo.getDateOfFutureBreach(START, START + 48 * HOUR, 49, new DataDecompositionObject(), true, 24, 0.5, 30, 0).toString());
        assertNull(new DataDecompositionObject().getPredictableComponent(10));
    }

    @Test
    void offsetsForNowMoveTheBreach() {
        TreeMap<Long, Map<MetricValueUnitType, Double>> offsets = new TreeMap<>();
        // +20 absolute: above 100 from 80 h on, so the window at 72h05 breaches
        offsets.put(NOW_KEY, Collections.singletonMap(MetricValueUnitType.ABSOLUTE, 20.0));
        Object absolute = trend().getDateOfFutureBreach(START, START + 48 * HOUR, 49, threshold(), offsets, null, true, 24, 0.5, 30, 0);
        assertEquals("BREACHED at " + (START + 72 * HOUR + 300000), absolute.toString());

        // +50 percent of the threshold's prediction at now (100) lifts it to 150: breach moves to the 144h05 window
        TreeMap<Long, Map<MetricValueUnitType, Double>> thresholdOffsets = new TreeMap<>();
        thresholdOffsets.put(NOW_KEY, Collections.singletonMap(MetricValueUnitType.PERCENT, 50.0));
        Object percent = trend().getDateOfFutureBreach(START, START + 48 * HOUR, 49, threshold(), null, thresholdOffsets, true, 24, 0.5, 30, 0);
        assertEquals("BREACHED at " + (START + 144 * HOUR + 300000), percent.toString());
    }

    @Test
    void sparseHistoryIsForecastWithItsBands() {
        // two samples on the trend, ten days apart: fewer than one a 24 h window
        DataPointList history = new DataPointList(new long[] {START, START + 240 * HOUR}, new double[] {0, 240});
        DataDecomposerParameters parameters = new DataDecomposerParameters();
        parameters.setyMax(1000);
        DecompositionResult result = new DecompositionResult();
        assertTrue(trend().fillFutureValues(result, START, START + 240 * HOUR, 300, true, 24, 0.5, parameters, history, 0, 10));
        // one point a window: 312 at the window that starts 72h05 after the end
        assertEquals(START + 312 * HOUR + 300000, result.getBreachTime());
        DataPointList future = result.getPredictedItems();
        assertEquals(10, future.getValues().length);
        // the history lies on the trend, so the bands close on the forecast
        assertArrayEquals(future.getValues(), future.getMaxThresholds(), 1e-6);
    }

    @Test
    void futureRangeIsClampedToTheMetricBounds() {
        FutureValuesObject range = trend().getFutureValueRange(START, START + 48 * HOUR, 48, 7, 0, 150);
        // the trend reaches 48 + 7*24 = 216 h: clamped to 150; the lowest is one sample past the end
        assertEquals(150.0, range.getUpperValue());
        assertEquals(49.0, range.getLowerValue(), 1e-9);
    }

    @Test
    void piecewiseLinearTrendIsBuiltFromDailyRamps() {
        // hourly samples over 10 days (x in seconds), one point more at the end
        int n = 241;
        double[] x = new double[n];
        double[] ramps = new double[n];
        double[] line = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = i * 3600.0;
            ramps[i] = 0.001 * (x[i] % 86400);
            line[i] = 2 + 0.001 * x[i];
        }
        LinearFitEvaluator evaluator = new LinearFitEvaluator(0.95, 0.5);
        long day = 86400000L;

        // each day its own line: widths, intercepts and slopes trend, so one piecewise function spans the data
        PWLCalculator.PieceWiseLinearResult daily = PWLCalculator.buildFromData(x, ramps, 0, evaluator, day, 0.9, 3, 2, 1);
        assertEquals(0, daily.getCutPointStart());
        assertEquals(n, daily.getCutPointEnd());
        Function f = daily.getFunction();
        assertEquals(1.0, f.apply(3 * 86400 + 1000), 1e-6);
        assertEquals(2.0, f.apply(5 * 86400 + 2000), 1e-6);
        // evaluating backwards restarts from the first segment
        assertEquals(1.0, f.apply(1000), 1e-6);

        // segments narrower than an hour are an hour wide: intercept i in segment i, also after a cached call
        PieceWiseLinearFunction hourly = new PieceWiseLinearFunction(new LinearComponent(1, 0), new Constant(0), new Constant(0));
        assertEquals(1.0, hourly.apply(5000));
        assertEquals(2.0, hourly.apply(8000));

        // one straight line is a single fraction: its own line over its own points
        PWLCalculator.PieceWiseLinearResult single = PWLCalculator.buildFromData(x, line, 0, evaluator, day, 0.9, 3, 1, 1);
        assertEquals(3.0, single.getFunction().apply(1000), 1e-6);
        assertEquals(240, single.getCutPointEnd());
        // the lone last point is not matched; too few fractions for a trend
        assertNull(PWLCalculator.buildFromData(x, line, 0, evaluator, day, 0.999, 3, 1, 1));
        assertNull(PWLCalculator.buildFromData(x, line, 0, evaluator, day, 0.9, 3, 2, 1));
    }
}
