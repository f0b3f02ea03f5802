/*
 * Computes, for each resource, the sample standard deviation of all values across its chunks.
 * Running sum, sum of squares and count are kept per resource, and calculateValue applies the n-1
 * formula; a resource with fewer than two samples gets 0.
 */
package com.vmware.vcops.fsdb.cache.topncalc;

import com.galvarex.alive.FSDB.MetricDataReturn;

import java.util.HashMap;
import java.util.Map;

public class TopNStDeviationChunkReceiver extends TopNChunkRetrieverBase {

    protected Map<Integer, StepValue> resourceStepVals = new HashMap<>();

    @Override
    protected Map<Integer, ? extends IValueCalculator> getResult() {
        return resourceStepVals;
    }

    @Override
    public void calculateOnNextChunk(int resourceId, MetricDataReturn mdr) {
        StepValue stepValue = resourceStepVals.get(resourceId);
        if(stepValue == null) {
            stepValue = new StepValue();
            resourceStepVals.put(resourceId, stepValue);
        }
        double[] value = mdr.getValue();
        assert value.length > 0;
        stepValue.count += value.length;
        for (double oneValue : value) {
            stepValue.squareSum += Math.pow(oneValue, 2);
            stepValue.sum += oneValue;
        }
    }

    public static class StepValue implements IValueCalculator {
        double squareSum = 0;
        double sum = 0;
        long count = 0;
        @Override
        public double calculateValue() {
            double value = 0;
            if(count > 1) {
                // Values 1, 2 and 3 give a squareSum of 14 and a sum of 6, so 14 - 36/3 = 2, and
                // sqrt(2/2) = 1.
                value = squareSum - Math.pow(sum, 2) / count;
                value = Math.sqrt(value / (count - 1));
            }
            return value;
        }
    }
}
