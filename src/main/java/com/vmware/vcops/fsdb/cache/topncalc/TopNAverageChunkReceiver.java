/*
 * Computes, for each resource, the mean of every sample received across all its chunks. Each chunk
 * adds to that resource's running sum and count, and calculateValue divides them.
 */
package com.vmware.vcops.fsdb.cache.topncalc;

import com.galvarex.alive.FSDB.MetricDataReturn;

import java.util.HashMap;
import java.util.Map;

public class TopNAverageChunkReceiver extends TopNChunkRetrieverBase {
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
        // A chunk with no values still creates an entry, so that resource is reported with average
        // 0.
        if(value.length != 0){
            stepValue.count += value.length;
            for(double oneValue : value){
                stepValue.sum += oneValue;
            }
        }
    }

    private static class StepValue implements IValueCalculator {
        double sum = 0;
        long count = 0;

        @Override
        public double calculateValue() {
            // Values 2, 4 and 9 give a sum of 15 and a count of 3, so the average is 5.
            return count > 0 ? sum / count : 0;
        }
    }
}
