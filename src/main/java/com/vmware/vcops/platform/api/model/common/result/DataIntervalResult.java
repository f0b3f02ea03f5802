/*
 * Stores the collection interval of each metric key per resource UUID in KeyedResult's entries; on
 * merge, a UUID held by both results keeps the other's interval map, because the inner maps are
 * not combined.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.Map;
import java.util.UUID;

/**
 * The collection interval of metrics, per resource UUID.
 */
public class DataIntervalResult extends KeyedResult<UUID, Map<MetricKey, Integer>> {

    private static final long serialVersionUID = 6657012817356493421L;

    public DataIntervalResult() {
    }

    public DataIntervalResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    /**
     * Replaces any earlier intervals for the same UUID.
     */
    public void addIntervals(UUID resourceUuid, Map<MetricKey, Integer> metricIntervals) {
        entries.put(resourceUuid, metricIntervals);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<UUID, Map<MetricKey, Integer>> getIntervals() {
        return entries;
    }
}
