/*
 * Serializable request naming one resource by UUID and the set of metric keys whose collection
 * intervals are wanted; both fields are final and set only by the constructor.
 */
package com.vmware.vcops.platform.api.model.common.param;

import com.galvarex.alive.common.adapter3.MetricKey;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

/**
 * Asks for the collection intervals of metrics of one resource.
 */
public class DataIntervalParam implements Serializable {

    private static final long serialVersionUID = -4437913093316024765L;

    public final UUID resourceUuid;

    public final Set<MetricKey> metricKeys;

    public DataIntervalParam(UUID resourceUuid, Set<MetricKey> metricKeys) {
        this.resourceUuid = resourceUuid;
        this.metricKeys = metricKeys;
    }
}
