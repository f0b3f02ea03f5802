package com.vmware.vcops.platform.api.model.common.param;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dt.DTType;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * Asks for the data and the predictive dynamic thresholds of metrics of resources over a time
 * range. The DT options start as a plain, unsmoothed, non-historical DT read.
 */
public class MetricDataAndDTBulkParam implements Serializable {

    private static final long serialVersionUID = -5730942112895823670L;

    public final Collection<ResourceKeyUuid> resourceKeyUuids;

    public final Set<MetricKey> metricKeys;

    public final long startTime;

    public final long endTime;

    public final DTType dtType;

    public boolean dtEnabled = true;

    public Long dtInterval;

    public boolean smooth;

    public double smoothPrecision = 2.0;

    public boolean historicalMode;

    public MetricDataAndDTBulkParam(Collection<ResourceKeyUuid> resourceKeyUuids, Set<MetricKey> metricKeys, long startTime,
            long endTime, DTType dtType) {
        this.resourceKeyUuids = resourceKeyUuids;
        this.metricKeys = metricKeys;
        this.startTime = startTime;
        this.endTime = endTime;
        this.dtType = dtType;
    }
}
