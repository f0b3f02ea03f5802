package com.vmware.statsplatform.persistence.monitoring;

import com.vmware.vcops.platform.api.model.common.SliceMetricData;

/**
 * A persistence service that reports metrics of its own into the self-monitoring slice.
 */
public interface IPersistenceStatisticsCollector {

    void addMetricData(SliceMetricData sliceMetricData);
}
