package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.Map;
import java.util.UUID;

/**
 * The weather map data points of resources, by resource UUID (null for a resource with none).
 */
public class WeatherMapDataResult extends KeyedResult<UUID, DataPointList> {

    private static final long serialVersionUID = -2635402184071154919L;

    public WeatherMapDataResult() {
    }

    public WeatherMapDataResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public void addDataPoints(UUID resourceUuid, DataPointList points) {
        entries.put(resourceUuid, points);
    }

    public Map<UUID, DataPointList> getDataPoints() {
        return entries;
    }
}
