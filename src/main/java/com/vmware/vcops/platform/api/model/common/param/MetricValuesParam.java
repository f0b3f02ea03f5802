package com.vmware.vcops.platform.api.model.common.param;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.common.AttributeKey;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

/**
 * Asks for the last values of metrics (given by key, or all instances of an attribute key) of
 * resources.
 */
public class MetricValuesParam implements Serializable {

    private static final long serialVersionUID = -1527740208394766218L;

    public Set<UUID> resourceUuids;

    public Set<MetricKey> metricKeys;

    public Set<AttributeKey> attrKeys;

    /**
     * Adds the dynamic thresholds and the alarm of each metric.
     */
    public boolean retrieveDetails;

    /**
     * Values older than this many collection cycles are left out; null keeps every value.
     */
    public Integer outdatedCycleCount;

    public boolean fillStringValues;

    public boolean fillLocalizedNames;

    /**
     * True when no resource or no metric is asked for.
     */
    public boolean isEmptySelection() {
        return resourceUuids == null || resourceUuids.isEmpty()
                || ((metricKeys == null || metricKeys.isEmpty()) && (attrKeys == null || attrKeys.isEmpty()));
    }
}
