/*
 * Declares the alarm calls a shard answers. The client reaches each one by a string made of this
 * interface's simple name plus the method name, so renaming the interface or any method breaks
 * that dispatch without a compile error.
 */
package com.vmware.statsplatform.persistence.sharding;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.alarm.dataobject.AlarmResourceTuple;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmQuerySpec;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * The alarm data service of a shard, as {@link EmbeddedShardServerInterface} describes.
 */
public interface AlarmShardServerInterface extends EmbeddedShardServerInterface {

    Result<?> insert(AlarmData alarm);

    PlatformResult update(AlarmData alarm);

    Result<?> fetchById(XDBDocumentID alarmId);

    /**
     * The resource id lets the client send this to the single owning shard, while the one-argument
     * form is asked of every shard.
     */
    Result<?> fetchById(Integer resourceId, XDBDocumentID alarmId);

    Result<?> fetchByIdSet(Set<XDBDocumentID> alarmIds);

    /**
     * Called by the client with only the resource ids this shard owns; types is passed through as
     * given.
     */
    Result<?> getAllActiveAlarms(Collection<Integer> resourceIds, Set<CommonConstants.EventTypes> types);

    Result<?> getActiveAlarmCancelOthers(int resourceId, int attributeId, MetricKey metricKey, int eventClass, long cancelTime);

    Result<?> getAlarmsBetween(Integer resourceId, long startTimeUTC, long endTimeUTC);

    Result<?> getAlarmsByResourceIDs(Set<Integer> resourceIds, Collection<AlarmResourceTuple> tuples);

    Result<?> queryAlarms(AlarmQuerySpec spec);

    /**
     * The client also sends limit to each shard, then merges the answers, re-sorts them and cuts
     * the result to limit again.
     */
    Result<?> getTopNResourceAlarmDuration(Set<Integer> resourceIds, long startTimeUTC, long endTimeUTC, MetricKey metricKey,
            int limit);

    /**
     * The client sends each shard only the cancel infos whose resources it owns, all with the same
     * cancelTime.
     */
    PlatformResult cancelAlarms(long cancelTime, List<AlarmCancelInfo> alarms);

    PlatformResult cancelAlarmsUsingUpdateTime(List<AlarmCancelInfo> alarms);

    /**
     * Every shard answers its own count, and the client adds the counts together.
     */
    Result<?> deleteCanceledAlarms(long beforeUTC);

    PlatformResult truncate();
}
