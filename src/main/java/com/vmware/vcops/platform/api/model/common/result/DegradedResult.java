package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether each node's storage thread pool is degraded, by node name.
 */
public class DegradedResult extends PlatformResult {

    private static final long serialVersionUID = 8204735568826631944L;

    private final Map<String, Boolean> degraded = new HashMap<String, Boolean>();

    public DegradedResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public DegradedResult(String instanceName, boolean isDegraded) {
        degraded.put(instanceName, isDegraded);
    }

    public Map<String, Boolean> getDegraded() {
        return degraded;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof DegradedResult) {
            degraded.putAll(((DegradedResult) other).degraded);
        }
        super.merge(other);
    }
}
