package com.vmware.statsplatform.persistence.sharding;

import java.util.ArrayList;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Result;

/**
 * Moves the data of a kind whose data service gives no way to read or write the records of one
 * resource, only to delete them: a move leaves the destination without them, and there are none
 * active to cancel.
 */
abstract class TruncatingShardingSupportServer implements EmbeddedShardingSupportServerInterface {

    private final SpringService.Beans.DataService bean;

    TruncatingShardingSupportServer(SpringService.Beans.DataService bean) {
        this.bean = bean;
    }

    @Override
    public Result<?> getResourceData(Integer resourceId) {
        return Result.success(new ArrayList<Object>());
    }

    @Override
    public PlatformResult putResourceData(Integer resourceId, ArrayList<?> data) {
        SpringService.getBean(bean, IEmbeddedAbstractDataService.class).truncateByResource(resourceId);
        return new PlatformResult();
    }

    @Override
    public PlatformResult cancelResourceData(Integer resourceId) {
        return new PlatformResult();
    }
}
