/*
 * Holds per-resource maps from metric key to short info, built one entry at a time through
 * addMetricDetails, which creates a resource's inner map on first use. merge replays every entry
 * of another result through the same method. Inner maps are therefore combined key by key rather
 * than replaced, and where both results have the same key the other result's info wins.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.communication.MetricShortInfo;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Alarm, KPI and multimodal flags of metrics, per resource UUID and metric key.
 */
public class MetricDetailsResult extends PlatformResult {

    private static final long serialVersionUID = -6231720940713398840L;

    private final Map<UUID, Map<MetricKey, MetricShortInfo>> metricDetails = new HashMap<UUID, Map<MetricKey, MetricShortInfo>>();

    public MetricDetailsResult() {
    }

    public MetricDetailsResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    /**
     * Repeating a resource UUID and metric key overwrites the earlier info for that pair.
     */
    public void addMetricDetails(UUID resourceUuid, MetricKey metricKey, MetricShortInfo info) {
        Map<MetricKey, MetricShortInfo> details = metricDetails.get(resourceUuid);
        if (details == null) {
            details = new HashMap<MetricKey, MetricShortInfo>();
            metricDetails.put(resourceUuid, details);
        }
        details.put(metricKey, info);
    }

    /**
     * Returns the live nested map, not a copy.
     */
    public Map<UUID, Map<MetricKey, MetricShortInfo>> getMetricDetails() {
        return metricDetails;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof MetricDetailsResult) {
            for (Map.Entry<UUID, Map<MetricKey, MetricShortInfo>> e : ((MetricDetailsResult) other).metricDetails.entrySet()) {
                for (Map.Entry<MetricKey, MetricShortInfo> d : e.getValue().entrySet()) {
                    addMetricDetails(e.getKey(), d.getKey(), d.getValue());
                }
            }
        }
        super.merge(other);
    }
}
