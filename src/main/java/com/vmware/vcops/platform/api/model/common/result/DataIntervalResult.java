package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The collection interval of metrics, per resource UUID.
 */
public class DataIntervalResult extends PlatformResult {

    private static final long serialVersionUID = 6657012817356493421L;

    private final Map<UUID, Map<MetricKey, Integer>> intervals = new HashMap<UUID, Map<MetricKey, Integer>>();

    public DataIntervalResult() {
    }

    public DataIntervalResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public void addIntervals(UUID resourceUuid, Map<MetricKey, Integer> metricIntervals) {
        intervals.put(resourceUuid, metricIntervals);
    }

    public Map<UUID, Map<MetricKey, Integer>> getIntervals() {
        return intervals;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof DataIntervalResult) {
            intervals.putAll(((DataIntervalResult) other).intervals);
        }
        super.merge(other);
    }
}
