/*
 * Two series are saved into an FSDB accessor in a temporary directory, both under attribute 3, for
 * resources 7 and 8, with ids built by convertToMetricId. The topN helper runs one chunk receiver
 * over both series into a TopNDataContainer. The container uses the condition "value above 50"
 * over times 0 to 40. The range-percentage receiver yields the share of that span where the value
 * is above 50, and the average receiver yields the mean of the points.
 */
package com.vmware.vcops.fsdb.cache.topncalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.galvarex.alive.FSDB.FSDBAccessor;
import com.galvarex.alive.common.util.CommonUtils;
import com.vmware.vcops.analytics.retriever.topn.TopNDataContainer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParam;
import com.vmware.vcops.platform.api.model.common.param.conditions.DoubleValueCondition;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Top-N analysis read chunk by chunk from the FSDB query cache, where an attribute's series are kept per resource. */
class TopNChunkReceiverTest {

    private static final int ATTRIBUTE = 3;

    @TempDir
    Path queryCacheHome;

    private static TopNAnalysisResult topN(FSDBAccessor queryCache, TopNChunkRetrieverBase receiver, TopNAnalysisParam.CalculationMethod method,
            Map<Integer, ResourceKeyUuid> resources) throws Exception {
        TopNAnalysisParam param = new TopNAnalysisParam();
        param.calcMethod = method;
        param.valueCondition = new DoubleValueCondition(DoubleValueCondition.Operator.GT, 50);
        param.startTime = 0L;
        param.endTime = 40L;
        param.limit = 10;
        TopNDataContainer container = new TopNDataContainer(param);
        // the query cache keeps an attribute as its "resource", one series per resource
        long[] series = {CommonUtils.convertToMetricId(ATTRIBUTE, 7), CommonUtils.convertToMetricId(ATTRIBUTE, 8)};
        // The resources map turns the ids 7 and 8 taken from the series into the ResourceKeyUuid
        // that each result row carries.
        receiver.calculateAndGetValues(queryCache, ATTRIBUTE, series, container, resources, 0, 0);
        return container.getTopNResult(null);
    }

    @Test
    void rangePercentageAndAveragePerResource() throws Exception {
        FSDBAccessor queryCache = new FSDBAccessor();
        queryCache.setDirectories(queryCacheHome.toString());
        long vm7 = CommonUtils.convertToMetricId(ATTRIBUTE, 7);
        long vm8 = CommonUtils.convertToMetricId(ATTRIBUTE, 8);
        // Resource 7 holds (0,60), (10,10), (20,70), (40,80), and resource 8 holds (0,10),
        // (10,10), (20,10), (40,60).
        queryCache.saveMetricData(new long[] {vm7, vm7, vm7, vm7, vm8, vm8, vm8, vm8}, new long[] {0, 10, 20, 40, 0, 10, 20, 40},
                new double[] {60, 10, 70, 80, 10, 10, 10, 60});
        Map<Integer, ResourceKeyUuid> resources = new HashMap<>();
        resources.put(7, new ResourceKeyUuid(UUID.randomUUID()));
        resources.put(8, new ResourceKeyUuid(UUID.randomUUID()));

        // above 50 for 30 of 40 time units on resource 7, never for a span on resource 8
        TopNAnalysisResult range = topN(queryCache, new TopNRangePercentageChunkReceiver(new DoubleValueCondition(
                DoubleValueCondition.Operator.GT, 50)), TopNAnalysisParam.CalculationMethod.VALUE_RANGE_PERCENTAGE, resources);
        // Results come sorted by value, highest first, so resource 7 leads.
        assertSame(resources.get(7), range.getValues().get(0).resourceKeyUuid);
        // Each value holds until the next point. Resource 7 is above 50 on [0,10) and [20,40),
        // which is 30 of 40 units, giving 75%. For resource 8, the 60 arrives only at time 40, the
        // end, so it covers no span and gives 0.
        assertEquals(75.0, range.getValues().get(0).value);
        assertEquals(0.0, range.getValues().get(1).value);
        // The maximum reported is 100, the top of the percentage scale, not the largest result of
        // 75.
        assertEquals(100.0, range.getMaxValue());

        TopNAnalysisResult average = topN(queryCache, new TopNAverageChunkReceiver(), TopNAnalysisParam.CalculationMethod.DATA_AVG, resources);
        // All four points count, including those not above 50: (60+10+70+80)/4 = 55 and
        // (10+10+10+60)/4 = 22.5.
        assertEquals(55.0, average.getValues().get(0).value);
        assertEquals(22.5, average.getValues().get(1).value);
    }
}
