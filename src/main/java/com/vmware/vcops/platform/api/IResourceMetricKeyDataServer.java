package com.vmware.vcops.platform.api;

import com.vmware.vcops.platform.api.model.common.result.DataPointMapResult;

/**
 * Serves the data points of the derived metrics of a resource, computed from its stored metrics.
 */
public interface IResourceMetricKeyDataServer {

    DataPointMapResult getMetricData(int resourceId, long[] metricIds, long startTime, long endTime);
}
