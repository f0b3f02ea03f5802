/*
 * Records, for each resource UUID and metric key, the time range in which the metric has data, in
 * a two-level map filled by addTimeRange. merge feeds every range of the other result through
 * addTimeRange, so results are joined metric by metric rather than resource by resource, and the
 * base merge then runs.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.TimeRange;
import com.vmware.vcops.platform.api.PlatformResult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The time range in which each metric of each resource has data.
 */
public class ResourceTimeRangeResult extends PlatformResult {

    private static final long serialVersionUID = 3825306694158247705L;

    /**
     * Final and created empty, so getTimeRanges never returns null.
     */
    private final Map<UUID, Map<MetricKey, TimeRange>> timeRanges = new HashMap<UUID, Map<MetricKey, TimeRange>>();

    public void addTimeRange(UUID resourceUuid, MetricKey metricKey, TimeRange timeRange) {
        // Looks up the resource's inner map and creates it on first use, so callers need not set
        // it up.
        Map<MetricKey, TimeRange> ranges = timeRanges.get(resourceUuid);
        if (ranges == null) {
            ranges = new HashMap<MetricKey, TimeRange>();
            timeRanges.put(resourceUuid, ranges);
        }
        // A second range for the same resource and metric replaces the first.
        ranges.put(metricKey, timeRange);
    }

    public Map<UUID, Map<MetricKey, TimeRange>> getTimeRanges() {
        return timeRanges;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof ResourceTimeRangeResult) {
            // Goes through addTimeRange so that inner maps are joined: if this result holds
            // resource A with cpu and the other holds A with mem, A ends with both.
            for (Map.Entry<UUID, Map<MetricKey, TimeRange>> e : ((ResourceTimeRangeResult) other).timeRanges.entrySet()) {
                for (Map.Entry<MetricKey, TimeRange> range : e.getValue().entrySet()) {
                    addTimeRange(e.getKey(), range.getKey(), range.getValue());
                }
            }
        }
        super.merge(other);
    }
}
