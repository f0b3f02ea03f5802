package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The weather map data points of resources, by resource UUID (null for a resource with none).
 */
public class WeatherMapDataResult extends PlatformResult {

    private static final long serialVersionUID = -2635402184071154919L;

    private final Map<UUID, DataPointList> dataPoints = new HashMap<UUID, DataPointList>();

    public WeatherMapDataResult() {
    }

    public WeatherMapDataResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public void addDataPoints(UUID resourceUuid, DataPointList points) {
        dataPoints.put(resourceUuid, points);
    }

    public Map<UUID, DataPointList> getDataPoints() {
        return dataPoints;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof WeatherMapDataResult) {
            dataPoints.putAll(((WeatherMapDataResult) other).dataPoints);
        }
        super.merge(other);
    }
}
