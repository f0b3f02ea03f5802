package com.vmware.vcops.platform.api.model.common.param;

import com.galvarex.alive.common.adapter3.MetricKey;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Asks for the sparklines of metrics of resources over a time range, with their dynamic
 * thresholds when dtEnabled.
 */
public class SparkLineParam implements Serializable {

    private static final long serialVersionUID = 7712498003655192840L;

    public final Map<UUID, Set<MetricKey>> resourceUuidToMetricKey;

    public final long startTime;

    public final long endTime;

    public final boolean dtEnabled;

    public SparkLineParam(Map<UUID, Set<MetricKey>> resourceUuidToMetricKey, long startTime, long endTime, boolean dtEnabled) {
        this.resourceUuidToMetricKey = resourceUuidToMetricKey;
        this.startTime = startTime;
        this.endTime = endTime;
        this.dtEnabled = dtEnabled;
    }
}
