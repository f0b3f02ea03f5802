/*
 * Maps resource internal ids to the set of attribute ids that hold data. setAvailableMetrics sets
 * the map wholesale and substitutes an empty map for null, so the field is never null. merge adds
 * the other result's resources with putAll, so a resource listed by both ends with the other
 * side's set alone rather than the union of the two.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The attribute ids that hold data, by resource internal id.
 */
public class ResourceAvailableMetricsResult extends PlatformResult {

    private static final long serialVersionUID = -3958022671839475170L;

    private Map<Integer, Set<Integer>> resToAvailableMetricsMap = new HashMap<Integer, Set<Integer>>();

    public ResourceAvailableMetricsResult() {
    }

    public ResourceAvailableMetricsResult(PlatformError error, PlatformTracer tracer) {
        super(error, tracer);
    }

    public Map<Integer, Set<Integer>> getResToAvailableMetricsMap() {
        return resToAvailableMetricsMap;
    }

    public void setAvailableMetrics(Map<Integer, Set<Integer>> resToAvailableMetricsMap) {
        this.resToAvailableMetricsMap = resToAvailableMetricsMap != null ? resToAvailableMetricsMap : new HashMap<Integer, Set<Integer>>();
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof ResourceAvailableMetricsResult) {
            // For example, {1:[10,11]} here and {1:[12]} there leaves {1:[12]}.
            resToAvailableMetricsMap.putAll(((ResourceAvailableMetricsResult) other).resToAvailableMetricsMap);
        }
        super.merge(other);
    }
}
