/*
 * Computes, for each resource, the percentage of the span from its first to its last timestamp
 * during which values satisfy the condition. Chunks for a resource are folded in order into one
 * StepValue: a run opens at the first satisfying sample, and the first failing sample adds the
 * run's length to valueTime. calculateValue closes any run still open at the last timestamp. A
 * single sample gives 100 or 0.
 */
package com.vmware.vcops.fsdb.cache.topncalc;

import com.galvarex.alive.FSDB.MetricDataReturn;
import com.vmware.vcops.fsdb.DataChunkReceiver;
import com.vmware.vcops.platform.api.model.common.param.conditions.DoubleValueCondition;

import java.util.HashMap;
import java.util.Map;

/**
 * Calculates the percentage of time for which the values satisfy the valueCondition.
 * This can be differentiated with different values of valueCondition.
 * So this class can be used for different metrics as long as the valueCondition is set.
 */
public class TopNRangePercentageChunkReceiver extends TopNChunkRetrieverBase implements DataChunkReceiver {

    private Map<Integer, StepValue> resourceStepVals = new HashMap<>();
    private DoubleValueCondition valueCondition;

    /**
     * The assert only checks when assertions are enabled.
     */
    public TopNRangePercentageChunkReceiver(DoubleValueCondition valueCondition) {
        assert valueCondition != null;
        this.valueCondition = valueCondition;
    }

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
        long[] timeStamp = mdr.getTimeStamp();
        stepValue.count += value.length;
        assert value.length > 0;
        // The boxed Long stays null until the first chunk, so only that chunk sets the start of
        // the span.
        if(stepValue.firstTimeStamp == null) {
            stepValue.firstTimeStamp = timeStamp[0];
        }
        if(stepValue.isFirstTrue == null) {
            stepValue.isFirstTrue = valueCondition.isTrue(value[0]);
        }
        // Overwritten on every chunk, so the span is correct only if chunks arrive in time order.
        stepValue.lastTimeStamp = timeStamp[value.length - 1];
        for(int i = 0;i < value.length;++i) {
            if(valueCondition.isTrue(value[i])) {
                if(stepValue.valueChanged) {
                    stepValue.valueTimeStamp = timeStamp[i];
                    stepValue.valueChanged = false;
                }
            } else {
                if (!stepValue.valueChanged) {
                    stepValue.valueTime += (timeStamp[i] - stepValue.valueTimeStamp);
                    stepValue.valueChanged = true;
                }
            }
        }
    }

    private static class StepValue implements IValueCalculator {
        /**
         * True means no satisfying run is open; valueTimeStamp is meaningful only while this is
         * false.
         */
        boolean valueChanged = true;
        long valueTime = 0;
        long valueTimeStamp;
        Long firstTimeStamp;
        long lastTimeStamp;
        long count;
        Boolean isFirstTrue;

        @Override
        public double calculateValue() {
            double result = 0;
            if(count > 1) {
                if(!valueChanged) {
                    valueTime += lastTimeStamp - valueTimeStamp;
                }
                assert firstTimeStamp != null;
                // Timestamps 0, 10, 20, 30 with values T, T, F, T: the run from 0 closes at 20, so
                // valueTime is 20; the run opened at 30 adds 0. Long division then gives 20*100/30
                // = 66, not 66.67.
                result = (valueTime * 100) / (lastTimeStamp - firstTimeStamp);
            } else if (count == 1) {
                assert isFirstTrue != null;
                if (isFirstTrue) {
                    result = 100;
                } else {
                    result = 0;
                }
            }
            return result;
        }
    }
}
