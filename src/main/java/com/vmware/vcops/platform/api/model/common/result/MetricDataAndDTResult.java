/*
 * Carries the data points of one metric together with its predictive dynamic thresholds, or an
 * error, as plain text or a localized message, with a tracer; both lists are stored as given and
 * there is no merge step.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The data points of one metric and its predictive dynamic thresholds.
 */
public class MetricDataAndDTResult extends PlatformResult {

    private static final long serialVersionUID = -2957718316524043011L;

    private DataPointList dataPoints;

    /**
     * Null after either error constructor, as is dataPoints.
     */
    private DataPointList predictiveDT;

    public MetricDataAndDTResult(DataPointList dataPoints, DataPointList predictiveDT) {
        this.dataPoints = dataPoints;
        this.predictiveDT = predictiveDT;
    }

    public MetricDataAndDTResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    /**
     * Overload that takes a localized message in place of a plain string.
     */
    public MetricDataAndDTResult(LocalizedMsg errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public DataPointList getDataPoints() {
        return dataPoints;
    }

    public DataPointList getPredictiveDT() {
        return predictiveDT;
    }
}
