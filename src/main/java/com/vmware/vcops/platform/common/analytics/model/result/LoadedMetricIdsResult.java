/*
 * Returns, by resource id, the metric ids held in analytics resource caches. Each member's result
 * copies the map it is given. Merge adds another member's entries to that copy, so the combined
 * result covers the resources of all members.
 */
package com.vmware.vcops.platform.common.analytics.model.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The metric ids the resource caches of analytics hold, by resource id. Merging joins those of
 * another member.
 */
public class LoadedMetricIdsResult extends PlatformResult {

    private static final long serialVersionUID = -2419187040447931206L;

    private final Map<Integer, ResourceMetricsResult.ResourceMetrics> resourceToMetricIds;

    public LoadedMetricIdsResult(Map<Integer, ResourceMetricsResult.ResourceMetrics> resourceToMetricIds, PlatformTracer tracer) {
        super(tracer);
        // Copying lets merge add entries without touching the caller's map. A null map here throws
        // NullPointerException.
        this.resourceToMetricIds = new HashMap<Integer, ResourceMetricsResult.ResourceMetrics>(resourceToMetricIds);
    }

    public LoadedMetricIdsResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        this.resourceToMetricIds = null;
    }

    /**
     * Null when the call failed.
     */
    public Map<Integer, ResourceMetricsResult.ResourceMetrics> getResourceToMetricIds() {
        return resourceToMetricIds;
    }

    @Override
    public void merge(PlatformResult other) {
        super.merge(other);
        // A failed result has a null map, so a failed side adds nothing and a failed result's map
        // stays null. For a resource id on both sides, the other's metrics replace these.
        if (other instanceof LoadedMetricIdsResult && other != this && resourceToMetricIds != null
                && ((LoadedMetricIdsResult) other).resourceToMetricIds != null) {
            resourceToMetricIds.putAll(((LoadedMetricIdsResult) other).resourceToMetricIds);
        }
    }
}
