/*
 * Holds two parallel maps keyed by resource UUID: the data points for each metric key, and the
 * predictive dynamic thresholds for each metric key. Each map is filled by its own add method and
 * merged on its own, so a resource may appear in one map and not in the other.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per resource UUID and metric: the data points and the predictive dynamic thresholds.
 */
public class MetricDataAndDTBulkResult extends PlatformResult {

    private static final long serialVersionUID = 4406529818231065127L;

    /**
     * Final, and the getters return both maps live, so callers see and can change the stored data.
     */
    private final Map<UUID, Map<MetricKey, DataPointList>> dataPoints = new HashMap<UUID, Map<MetricKey, DataPointList>>();

    private final Map<UUID, Map<MetricKey, DataPointList>> predictiveDTs = new HashMap<UUID, Map<MetricKey, DataPointList>>();

    public MetricDataAndDTBulkResult() {
    }

    public MetricDataAndDTBulkResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public Map<UUID, Map<MetricKey, DataPointList>> getDataPoints() {
        return dataPoints;
    }

    public Map<UUID, Map<MetricKey, DataPointList>> getPredictiveDTs() {
        return predictiveDTs;
    }

    public void addDataPoints(UUID resourceUuid, Map<MetricKey, DataPointList> points) {
        // Replaces any earlier metric map for the resource.
        dataPoints.put(resourceUuid, points);
    }

    public void addPredictiveDTs(UUID resourceUuid, Map<MetricKey, DataPointList> dts) {
        predictiveDTs.put(resourceUuid, dts);
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof MetricDataAndDTBulkResult) {
            // putAll replaces at resource level: a UUID held by both results takes the other's
            // whole metric map and loses metric keys present only here, e.g. here U→{m1} and other
            // U→{m2} give U→{m2}.
            dataPoints.putAll(((MetricDataAndDTBulkResult) other).dataPoints);
            predictiveDTs.putAll(((MetricDataAndDTBulkResult) other).predictiveDTs);
        }
        super.merge(other);
    }
}
