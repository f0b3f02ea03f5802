package com.galvarex.alive.common.communication;

import java.io.Serializable;
import java.util.UUID;

import com.galvarex.alive.common.adapter3.MetricKey;

/**
 * What a metric list shows of a metric of a resource: whether it has active alarms, is a key performance
 * indicator and has a multimodal dynamic threshold.
 */
public class MetricShortInfo implements Serializable {

    private static final long serialVersionUID = -4208130982661547327L;
    public final UUID resourceUuid;
    public final MetricKey metricKey;
    public final boolean hasActiveAlarms;
    public final boolean isKpi;
    public final boolean isMultimodal;

    public MetricShortInfo(UUID resourceUuid, MetricKey metricKey, boolean hasActiveAlarms, boolean isKpi,
            boolean isMultimodal) {
        this.resourceUuid = resourceUuid;
        this.metricKey = metricKey;
        this.hasActiveAlarms = hasActiveAlarms;
        this.isKpi = isKpi;
        this.isMultimodal = isMultimodal;
    }
}
