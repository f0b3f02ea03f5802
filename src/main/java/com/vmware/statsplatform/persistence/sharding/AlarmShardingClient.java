/*
 * Implements the alarm data service over the shards by forwarding each call as a named remote
 * invocation and merging the answers. A call about one resource goes to the shard that owns it. A
 * call about a set of resources is split by owning shard with byShard. Calls keyed only by alarm
 * id, or by a query, go to every shard. Per-shard lists are joined with null answers skipped,
 * counts are summed, and top-N answers are re-sorted and cut, so these merge rules decide what
 * callers see.
 */
package com.vmware.statsplatform.persistence.sharding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.AlarmSearchResult;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.vcops.platform.api.model.alarm.ResourceAlarmDuration;
import com.vmware.vcops.platform.api.model.alarm.dataobject.AlarmResourceTuple;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmQuerySpec;
import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * The alarms of all shards: each call goes to the shards of the resources it is about, or to every
 * shard, each answering for the resources it holds.
 */
public class AlarmShardingClient extends EmbeddedShardingClient<AlarmData> implements IAlarmDataService {

    /** The alarm support of a shard ({@link AlarmShardingSupportServer}) as the other members call it. */
    public interface AlarmShardingSupport extends EmbeddedShardingSupportServerInterface {
    }

    /**
     * The shard interface's simple name prefixes every method name used below, and the support
     * interface serves copy, synchronize and merge.
     */
    public AlarmShardingClient() {
        super(AlarmShardServerInterface.class, AlarmShardingSupport.class);
    }

    @Override
    public XDBDocumentID insert(AlarmData alarm) {
        // The owner shard comes from the internal integer id of the alarm's resource.
        return onOwner(alarm.getResourceId().getInternalId(), "insert", alarm);
    }

    @Override
    public void update(AlarmData alarm) {
        onOwner(alarm.getResourceId().getInternalId(), "update", alarm);
    }

    @Override
    public AlarmData fetchById(XDBDocumentID alarmId) {
        // Without a resource the owner is unknown, so every shard is asked and the first non-null
        // answer wins; an id found in no shard gives null.
        for (AlarmData alarm : this.<AlarmData>onAllShards("fetchById", alarmId)) {
            if (alarm != null) {
                return alarm;
            }
        }
        return null;
    }

    @Override
    public AlarmData fetchById(Integer resourceId, XDBDocumentID alarmId) {
        return onOwner(resourceId, "fetchById", resourceId, alarmId);
    }

    @Override
    public List<AlarmData> fetchByIdSet(Set<XDBDocumentID> alarmIds) {
        // Alarm ids carry no shard, so each shard returns the alarms it holds and the lists are
        // joined without removing duplicates.
        return concat(this.<List<AlarmData>>onAllShards("fetchByIdSet", alarmIds));
    }

    @Override
    public List<AlarmData> getAllActiveAlarms(Collection<Integer> resourceIds, Set<CommonConstants.EventTypes> types) {
        List<List<AlarmData>> parts = new ArrayList<List<AlarmData>>();
        // Each owning shard gets one call with only its own ids. For example, resources {1,2,3}
        // with 1 and 3 on shard A give two calls: A with {1,3} and B with {2}.
        for (Map.Entry<String, Set<Integer>> shard : byShard(resourceIds).entrySet()) {
            parts.add(this.<List<AlarmData>>onShardServer(shard.getKey(), "getAllActiveAlarms", shard.getValue(), types));
        }
        return concat(parts);
    }

    @Override
    public AlarmData getActiveAlarmCancelOthers(int resourceId, int attributeId, MetricKey metricKey, int eventClass, long cancelTime) {
        return onOwner(resourceId, "getActiveAlarmCancelOthers", resourceId, attributeId, metricKey, eventClass, cancelTime);
    }

    @Override
    public List<AlarmData> getAlarmsBetween(Integer resourceId, long startTimeUTC, long endTimeUTC) {
        return onOwner(resourceId, "getAlarmsBetween", resourceId, startTimeUTC, endTimeUTC);
    }

    @Override
    public List<AlarmData> getAlarmsByResourceIDs(Set<Integer> resourceIds, Collection<AlarmResourceTuple> tuples) {
        // Unlike getAllActiveAlarms, this sends the whole resource set to every shard instead of
        // splitting it by owner.
        return concat(this.<List<AlarmData>>onAllShards("getAlarmsByResourceIDs", resourceIds, tuples));
    }

    @Override
    public AlarmSearchResult queryAlarms(AlarmQuerySpec spec) {
        List<AlarmData> alarms = new ArrayList<AlarmData>();
        for (AlarmSearchResult part : this.<AlarmSearchResult>onAllShards("queryAlarms", spec)) {
            // A null answer or null alarm list is skipped, and only the alarm lists go into the
            // merged result.
            if (part != null && part.alarms != null) {
                alarms.addAll(part.alarms);
            }
        }
        return new AlarmSearchResult(alarms);
    }

    @Override
    public List<ResourceAlarmDuration> getTopNResourceAlarmDuration(Set<Integer> resourceIds, long startTimeUTC, long endTimeUTC,
            MetricKey metricKey, int limit) {
        List<List<ResourceAlarmDuration>> parts = new ArrayList<List<ResourceAlarmDuration>>();
        for (Map.Entry<String, Set<Integer>> shard : byShard(resourceIds).entrySet()) {
            parts.add(this.<List<ResourceAlarmDuration>>onShardServer(shard.getKey(), "getTopNResourceAlarmDuration",
                    shard.getValue(), startTimeUTC, endTimeUTC, metricKey, limit));
        }
        List<ResourceAlarmDuration> all = concat(parts);
        // The arguments are swapped, so the longest alarm duration comes first.
        Collections.sort(all, new Comparator<ResourceAlarmDuration>() {
            @Override
            public int compare(ResourceAlarmDuration a, ResourceAlarmDuration b) {
                return Double.compare(b.getAlarmDuration(), a.getAlarmDuration());
            }
        });
        // For example, shards answering 3 and 2 entries with limit 4 give 5 sorted entries cut to
        // 4; the sublist is copied so the result is not a view of the larger list.
        return all.size() > limit ? new ArrayList<ResourceAlarmDuration>(all.subList(0, limit)) : all;
    }

    @Override
    public void cancelAlarms(long cancelTime, List<AlarmCancelInfo> alarms) {
        // Grouping gives each shard one call holding only its alarms, all with the same
        // cancelTime.
        for (Map.Entry<String, List<AlarmCancelInfo>> shard : byShardOfInfo(alarms).entrySet()) {
            onShardServer(shard.getKey(), "cancelAlarms", cancelTime, shard.getValue());
        }
    }

    @Override
    public void cancelAlarmsUsingUpdateTime(List<AlarmCancelInfo> alarms) {
        for (Map.Entry<String, List<AlarmCancelInfo>> shard : byShardOfInfo(alarms).entrySet()) {
            onShardServer(shard.getKey(), "cancelAlarmsUsingUpdateTime", shard.getValue());
        }
    }

    /**
     * Groups cancel infos by owning shard and keeps input order within each group. It calls
     * byShard once per info with a one-element set and takes the only key; an empty map would make
     * next() throw NoSuchElementException.
     */
    private Map<String, List<AlarmCancelInfo>> byShardOfInfo(List<AlarmCancelInfo> alarms) {
        Map<String, List<AlarmCancelInfo>> shards = new HashMap<String, List<AlarmCancelInfo>>();
        for (AlarmCancelInfo alarm : alarms) {
            String shard = byShard(Collections.singleton(alarm.getResourceId())).keySet().iterator().next();
            if (!shards.containsKey(shard)) {
                shards.put(shard, new ArrayList<AlarmCancelInfo>());
            }
            shards.get(shard).add(alarm);
        }
        return shards;
    }

    @Override
    public int deleteCanceledAlarms(long beforeUTC) {
        int deleted = 0;
        for (Integer part : this.<Integer>onAllShards("deleteCanceledAlarms", beforeUTC)) {
            // A shard answering null counts as zero.
            deleted += part == null ? 0 : part;
        }
        return deleted;
    }

    @Override
    public void truncate() {
        // Every shard empties its own alarm store, and the answers are discarded.
        onAllShards("truncate");
    }

    /**
     * Joins the lists in order and skips null ones; an empty or all-null input gives a new,
     * modifiable empty list.
     */
    static <T> List<T> concat(List<List<T>> parts) {
        List<T> all = new ArrayList<T>();
        for (List<T> part : parts) {
            if (part != null) {
                all.addAll(part);
            }
        }
        return all;
    }
}
