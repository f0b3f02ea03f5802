/*
 * Maps each resource UUID to its metrics, and each metric to a pair of data point lists holding
 * the metric data and its projection baseline. It stores these in the entries map inherited from
 * KeyedResult.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.util.Pair;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.Map;
import java.util.UUID;

/**
 * Per resource UUID and metric: the metric data and its projection baseline.
 */
public class ResourceMetricsAndProjectionBaseLineResult extends KeyedResult<UUID, Map<MetricKey, Pair<DataPointList, DataPointList>>> {

    private static final long serialVersionUID = 1139780562338716104L;

    public ResourceMetricsAndProjectionBaseLineResult() {
    }

    public ResourceMetricsAndProjectionBaseLineResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public void addMetricsAndProjectionBaseLines(UUID resourceUuid, Map<MetricKey, Pair<DataPointList, DataPointList>> values) {
        // A second call for the same UUID replaces the whole metric map stored by the first call
        // rather than joining the two.
        entries.put(resourceUuid, values);
    }

    public Map<UUID, Map<MetricKey, Pair<DataPointList, DataPointList>>> getMetricsAndProjectionBaseLines() {
        // Returns the inherited map itself, so a caller's changes to it change this result.
        return entries;
    }
}
