/*
 * Records a degraded flag per node name in KeyedResult's entries; each member builds one with its
 * own name and flag, and merging joins them into one map.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.Map;

/**
 * Whether each node's storage thread pool is degraded, by node name.
 */
public class DegradedResult extends KeyedResult<String, Boolean> {

    private static final long serialVersionUID = 8204735568826631944L;

    public DegradedResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    /**
     * The flag is autoboxed; a repeated name in a later merge takes the later flag.
     */
    public DegradedResult(String instanceName, boolean isDegraded) {
        entries.put(instanceName, isDegraded);
    }

    public Map<String, Boolean> getDegraded() {
        return entries;
    }
}
