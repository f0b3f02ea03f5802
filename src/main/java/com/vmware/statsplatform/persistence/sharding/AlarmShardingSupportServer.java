/*
 * Serves the alarm side of moving a resource's data between shards, working on the alarm data
 * service bean looked up through Spring. getResourceData reads every alarm of the resource.
 * putResourceData replaces the receiving shard's alarms with them and rebinds each one to the
 * target resource. cancelResourceData cancels the resource's active alarms.
 */
package com.vmware.statsplatform.persistence.sharding;

import java.util.ArrayList;
import java.util.List;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Result;

/**
 * Moves the alarms of a resource between shards: all its alarms, active or cancelled.
 */
public class AlarmShardingSupportServer implements AlarmShardingClient.AlarmShardingSupport {

    /**
     * Looked up on each use instead of stored, so the bean is resolved from the Spring context at
     * call time.
     */
    private static IAlarmDataService service() {
        return (IAlarmDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.ALARM);
    }

    @Override
    public Result<?> getResourceData(Integer resourceId) {
        // The time range 0 to Long.MAX_VALUE takes in every alarm, active or cancelled, and the
        // copy is an ArrayList because that is what putResourceData takes.
        return Result.success(new ArrayList<AlarmData>(service().getAlarmsBetween(resourceId, 0L, Long.MAX_VALUE)));
    }

    @Override
    public PlatformResult putResourceData(Integer resourceId, ArrayList<?> data) {
        IAlarmDataService service = service();
        // Existing alarms are removed first, so the put replaces the data instead of adding to it.
        service.truncateByResource(resourceId);
        for (Object item : data) {
            AlarmData alarm = (AlarmData) item;
            // The resource is set from the target id, so in a merge the source resource's alarms
            // land on the target.
            alarm.setResourceId(SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class)
                    .getIdByIntegerId(resourceId));
            service.insert(alarm);
        }
        return new PlatformResult();
    }

    @Override
    public PlatformResult cancelResourceData(Integer resourceId) {
        List<AlarmCancelInfo> infos = new ArrayList<AlarmCancelInfo>();
        for (AlarmData alarm : service().getAllActiveAlarms(java.util.Collections.singleton(resourceId), null)) {
            infos.add(new AlarmCancelInfo(resourceId, alarm.getId().getUUID(), alarm.getMessageInfo()));
        }
        // All are cancelled in one call with a single current timestamp; an empty list still makes
        // the call.
        service().cancelAlarms(System.currentTimeMillis(), infos);
        return new PlatformResult();
    }
}
