/*
 * Carries a histogram as a pair of double arrays plus three percentile values, each set separately
 * by whoever builds the result and null until then.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.util.Pair;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The distribution of a metric's values: the smoothed curve (values, probabilities in percent)
 * and the values below which 75, 90 and 95 percent of the data lie.
 */
public class MetricHistogramResult extends PlatformResult {

    private static final long serialVersionUID = 2739405186239945713L;

    /**
     * Both arrays are stored in the Pair as given; nothing here checks that they have the same
     * length.
     */
    private Pair<double[], double[]> dataPoints;

    /**
     * Boxed, so an unset percentile reads as null, while the setters take a primitive double and
     * so can never store null back.
     */
    private Double x75_percentileValue;

    private Double x90_percentileValue;

    private Double x95_percentileValue;

    public MetricHistogramResult() {
    }

    public MetricHistogramResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public Pair<double[], double[]> getDataPoints() {
        return dataPoints;
    }

    public void setDataPoints(Pair<double[], double[]> dataPoints) {
        this.dataPoints = dataPoints;
    }

    public Double getX75_percentileValue() {
        return x75_percentileValue;
    }

    public void setX75_percentileValue(double value) {
        this.x75_percentileValue = value;
    }

    public Double getX90_percentileValue() {
        return x90_percentileValue;
    }

    public void setX90_percentileValue(double value) {
        this.x90_percentileValue = value;
    }

    public Double getX95_percentileValue() {
        return x95_percentileValue;
    }

    public void setX95_percentileValue(double value) {
        this.x95_percentileValue = value;
    }
}
