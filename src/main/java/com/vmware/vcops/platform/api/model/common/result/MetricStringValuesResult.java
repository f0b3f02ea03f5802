/*
 * Wraps a map from numeric value to string in the inherited entries map, filled once at
 * construction, or left as the error constructor sets it.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.Map;

/**
 * The string that each numeric value of a string metric stands for.
 */
public class MetricStringValuesResult extends KeyedResult<Double, String> {

    private static final long serialVersionUID = -8064123935514590723L;

    /**
     * Copies the given pairs into the inherited map, so later changes to the caller's map do not
     * reach this result.
     */
    public MetricStringValuesResult(Map<Double, String> values) {
        entries.putAll(values);
    }

    public MetricStringValuesResult(PlatformError error, PlatformTracer tracer) {
        super(error, tracer);
    }

    public Map<Double, String> getValues() {
        return entries;
    }
}
