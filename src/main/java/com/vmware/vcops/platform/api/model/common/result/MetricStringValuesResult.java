package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;

/**
 * The string that each numeric value of a string metric stands for.
 */
public class MetricStringValuesResult extends PlatformResult {

    private static final long serialVersionUID = -8064123935514590723L;

    private final Map<Double, String> values = new HashMap<Double, String>();

    public MetricStringValuesResult(Map<Double, String> values) {
        this.values.putAll(values);
    }

    public MetricStringValuesResult(PlatformError error, PlatformTracer tracer) {
        super(error, tracer);
    }

    public Map<Double, String> getValues() {
        return values;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof MetricStringValuesResult) {
            values.putAll(((MetricStringValuesResult) other).values);
        }
        super.merge(other);
    }
}
