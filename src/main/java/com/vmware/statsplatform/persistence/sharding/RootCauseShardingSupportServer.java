package com.vmware.statsplatform.persistence.sharding;

import java.util.ArrayList;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.rootcause.IRootCauseDataService;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Result;

/**
 * Moves the root causes of a resource between shards. Their data service gives no way to read or
 * write the records of one resource, only to delete them: a move leaves the destination without
 * them, and there are none active to cancel.
 */
public class RootCauseShardingSupportServer implements RootCauseShardingClient.RootCauseShardingSupport {

    private static IRootCauseDataService service() {
        return (IRootCauseDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.ROOT_CAUSE);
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
