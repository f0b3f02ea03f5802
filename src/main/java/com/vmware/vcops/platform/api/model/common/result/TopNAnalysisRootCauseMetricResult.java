/*
 * Holds metric-name and value pairs with a maximum, added one at a time through addValue; there is
 * no merge override, so merging is left entirely to the base class.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The symptom metrics that were the root cause most often, with their average affect size.
 */
public class TopNAnalysisRootCauseMetricResult extends PlatformResult {

    private static final long serialVersionUID = -1187063924730985510L;

    /**
     * Final and created empty, so getValues never returns null; callers can change the list
     * through the returned reference.
     */
    private final List<AnalysisValue> values = new ArrayList<AnalysisValue>();

    /**
     * -1 stands for no maximum set; nothing here derives it from the added values, so it changes
     * only through setMaxValue.
     */
    private double maxValue = -1;

    public TopNAnalysisRootCauseMetricResult() {
    }

    public TopNAnalysisRootCauseMetricResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public List<AnalysisValue> getValues() {
        return values;
    }

    public void addValue(AnalysisValue value) {
        values.add(value);
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public static class AnalysisValue implements Serializable {

        private static final long serialVersionUID = 6270415932260170885L;

        public final String metricName;

        public final double value;

        public AnalysisValue(String metricName, double value) {
            this.metricName = metricName;
            this.value = value;
        }
    }
}
