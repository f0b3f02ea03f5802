/*
 * Holds an integer count per key and, on merge, adds another CountsResult's counts into its own
 * key by key before passing on to the base merge.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts per key of one member's share; merging adds the counts of the other members.
 */
public class CountsResult<T> extends PlatformResult {

    private static final long serialVersionUID = -5216398473620194125L;

    /**
     * Final and filled by copying, so later changes to the map handed to the constructor do not
     * reach this result; getCounts returns this live map.
     */
    private final Map<T, Integer> counts = new HashMap<T, Integer>();

    public CountsResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public CountsResult(Map<T, Integer> counts) {
        // A null map leaves the counts empty instead of failing.
        if (counts != null) {
            this.counts.putAll(counts);
        }
    }

    public Map<T, Integer> getCounts() {
        return counts;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void merge(PlatformResult other) {
        // The unchecked cast assumes the other result has the same key type; a result of any other
        // class adds no counts.
        if (other instanceof CountsResult) {
            for (Map.Entry<T, Integer> entry : ((CountsResult<T>) other).counts.entrySet()) {
                // Example: here {a=2} and other {a=3, b=1} gives {a=5, b=1}; a key found only in
                // the other map takes its count unchanged.
                Integer count = counts.get(entry.getKey());
                counts.put(entry.getKey(), count == null ? entry.getValue() : count + entry.getValue());
            }
        }
        super.merge(other);
    }
}
