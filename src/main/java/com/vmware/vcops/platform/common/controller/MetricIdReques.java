package com.vmware.vcops.platform.common.controller;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The request to the controller to bind metric keys of resources to metric (attribute) ids, and
 * its answer.
 */
public final class MetricIdReques {

    private MetricIdReques() {
    }

    /**
     * By resource id, the metric keys to bind, each with whether it is a property.
     */
    public static class MetricIdRequestParam implements Serializable {

        private static final long serialVersionUID = 2086611325719541035L;

        public final Map<Integer, Map<MetricKey, Boolean>> resIdToMetrics;

        public MetricIdRequestParam(Map<Integer, Map<MetricKey, Boolean>> resIdToMetrics) {
            this.resIdToMetrics = resIdToMetrics;
        }
    }

    /**
     * By resource id, the id each metric key was bound to.
     */
    public static class MetricIdRequestResult extends PlatformResult {

        private static final long serialVersionUID = -5937006310016377212L;

        public final Map<Integer, Map<MetricKey, Integer>> mapResult;

        public MetricIdRequestResult(Map<Integer, Map<MetricKey, Integer>> mapResult) {
            this.mapResult = mapResult;
        }

        public MetricIdRequestResult(String errorMessage, PlatformTracer tracer) {
            super(errorMessage, tracer);
            this.mapResult = new HashMap<Integer, Map<MetricKey, Integer>>();
        }
    }
}
