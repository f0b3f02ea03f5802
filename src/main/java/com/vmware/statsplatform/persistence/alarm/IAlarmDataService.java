package com.vmware.statsplatform.persistence.alarm;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.sharding.AlarmCancelInfo;
import com.vmware.vcops.platform.api.model.alarm.ResourceAlarmDuration;
import com.vmware.vcops.platform.api.model.alarm.dataobject.AlarmResourceTuple;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmQuerySpec;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The alarms of the resources. An alarm is active while its cancel time is 0 or unset.
 */
public interface IAlarmDataService extends IEmbeddedAbstractDataService {

    /** Stores a new alarm, giving it an id when it has none; returns the id. */
    XDBDocumentID insert(AlarmData alarm);

    void update(AlarmData alarm);

    AlarmData fetchById(XDBDocumentID alarmId);

    /** The alarm when it belongs to the resource. */
    AlarmData fetchById(Integer resourceId, XDBDocumentID alarmId);

    List<AlarmData> fetchByIdSet(Set<XDBDocumentID> alarmIds);

    /** The active alarms of the resources, of the given types when they are not null. */
    List<AlarmData> getAllActiveAlarms(Collection<Integer> resourceIds, Set<CommonConstants.EventTypes> types);

    /**
     * The newest active alarm of the class on the attribute (or metric) of the resource; the other
     * active ones are cancelled at the time. Null when there is none.
     */
    AlarmData getActiveAlarmCancelOthers(int resourceId, int attributeId, MetricKey metricKey, int eventClass,
            long cancelTime);

    /** The alarms of the resource that were active at some time between start and end. */
    List<AlarmData> getAlarmsBetween(Integer resourceId, long startTimeUTC, long endTimeUTC);

    /**
     * The alarms named by the tuples, of the resources when they are not null.
     */
    List<AlarmData> getAlarmsByResourceIDs(Set<Integer> resourceIds, Collection<AlarmResourceTuple> tuples);

    AlarmSearchResult queryAlarms(AlarmQuerySpec spec);

    /**
     * Per resource, how long in the interval its alarms on the metric were active; the longest
     * first, at most limit of them.
     */
    List<ResourceAlarmDuration> getTopNResourceAlarmDuration(Set<Integer> resourceIds, long startTimeUTC,
            long endTimeUTC, MetricKey metricKey, int limit);

    /** Cancels the alarms at the time, with their messages. */
    void cancelAlarms(long cancelTime, List<AlarmCancelInfo> alarms);

    /** Cancels the alarms at the time of their last update. */
    void cancelAlarmsUsingUpdateTime(List<AlarmCancelInfo> alarms);

    /** Deletes the alarms cancelled before the time; returns how many. */
    int deleteCanceledAlarms(long beforeUTC);

    void truncate();
}
