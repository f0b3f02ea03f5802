package com.vmware.statsplatform.persistence.sharding;

import java.util.ArrayList;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alert.IMetricViolationDataService;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Result;

/**
 * Moves the metric violations of a resource between shards. Their data service gives no way to read or
 * write the records of one resource, only to delete them: a move leaves the destination without
 * them, and there are none active to cancel.
 */
public class MetricViolationShardingSupportServer implements MetricViolationShardingClient.MetricViolationShardingSupport {

    private static IMetricViolationDataService service() {
        return (IMetricViolationDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.METRIC_VIOLATION);
    }

    @Override
    public Result<?> getResourceData(Integer resourceId) {
        return Result.success(new ArrayList<Object>());
    }

    @Override
    public PlatformResult putResourceData(Integer resourceId, ArrayList<?> data) {
        service().truncateByResource(resourceId);
        return new PlatformResult();
    }

    @Override
    public PlatformResult cancelResourceData(Integer resourceId) {
        return new PlatformResult();
    }
}
