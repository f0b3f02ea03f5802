/*
 * Maps each resource key to per-metric data point lists; merge folds another result's map into
 * this one, creating the map when it first has something to hold, then calls the base class.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.vmware.vcops.common.stats.DataPoint;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dynamic thresholds turned into stats, per resource key and metric.
 */
public class TransformedDTBulkResult extends PlatformResult {

    private static final long serialVersionUID = -8297645523908271463L;

    /**
     * Null until a setter call or a merge brings in a non-null map.
     */
    private Map<ResourceKey, Map<MetricKey, List<DataPoint>>> transformedDTMap;

    public TransformedDTBulkResult() {
    }

    public TransformedDTBulkResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public Map<ResourceKey, Map<MetricKey, List<DataPoint>>> getTransformedDTMap() {
        return transformedDTMap;
    }

    public void setTransformedDTMap(Map<ResourceKey, Map<MetricKey, List<DataPoint>>> transformedDTMap) {
        this.transformedDTMap = transformedDTMap;
    }

    @Override
    public void merge(PlatformResult other) {
        Map<ResourceKey, Map<MetricKey, List<DataPoint>>> otherMap = other instanceof TransformedDTBulkResult
                ? ((TransformedDTBulkResult) other).transformedDTMap : null;
        if (otherMap != null) {
            if (transformedDTMap == null) {
                // Created lazily so a result with no map, merged with one that has data, still
                // ends up holding that data.
                transformedDTMap = new HashMap<ResourceKey, Map<MetricKey, List<DataPoint>>>();
            }
            // putAll replaces at resource level: for a resource key in both maps, the other's
            // whole metric map wins and this one's is dropped, not combined.
            transformedDTMap.putAll(otherMap);
        }
        super.merge(other);
    }
}
