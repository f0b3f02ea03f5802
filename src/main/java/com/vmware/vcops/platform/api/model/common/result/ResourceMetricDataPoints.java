/*
 * Holds data point lists keyed first by resource internal id and then by attribute id. Results
 * from several sources are combined by merge, and the base class then merges its own part. The
 * setter and the initializer together keep the outer map from ever being null.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;

/**
 * Data points of several resources: by resource internal id, then by attribute id.
 */
public class ResourceMetricDataPoints extends PlatformResult {

    private static final long serialVersionUID = 5408874203926519735L;

    /**
     * Outer key is the resource internal id and inner key is the attribute id, for example
     * dataPoints.get(12).get(7) holds attribute 7 of resource 12.
     */
    private Map<Integer, Map<Integer, DataPointList>> dataPoints = new HashMap<Integer, Map<Integer, DataPointList>>();

    public ResourceMetricDataPoints() {
    }

    public ResourceMetricDataPoints(PlatformError error, PlatformTracer tracer) {
        super(error, tracer);
    }

    public Map<Integer, Map<Integer, DataPointList>> getDataPoints() {
        return dataPoints;
    }

    public void setDataPoints(Map<Integer, Map<Integer, DataPointList>> dataPoints) {
        // Null is replaced by an empty map, so getDataPoints never returns null.
        this.dataPoints = dataPoints != null ? dataPoints : new HashMap<Integer, Map<Integer, DataPointList>>();
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof ResourceMetricDataPoints) {
            // putAll works at the resource level: if both results hold resource 12, the other's
            // whole inner map replaces this one's, and attributes present only here for 12 are
            // dropped.
            dataPoints.putAll(((ResourceMetricDataPoints) other).dataPoints);
        }
        super.merge(other);
    }
}
