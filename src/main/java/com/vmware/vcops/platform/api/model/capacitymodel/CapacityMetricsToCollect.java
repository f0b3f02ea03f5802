package com.vmware.vcops.platform.api.model.capacitymodel;

import com.galvarex.alive.common.adapter3.MetricKey;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** The metrics and the attributes that the capacity model of a resource kind needs collected. */
public class CapacityMetricsToCollect implements Serializable {

    private static final long serialVersionUID = 1L;

    public final Set<MetricKey> metricKeys = new HashSet<MetricKey>();
    public final Set<MetricKey> attributeKeys = new HashSet<MetricKey>();
}
