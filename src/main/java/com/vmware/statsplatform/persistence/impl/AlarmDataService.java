/*
 * Stores alarms in a persistence region keyed by the UUID string of their id, and queries them
 * through the inherited select and delete with predicates. Whether an alarm is "on" a metric or
 * attribute is judged by its symptom, which is read straight from the symptom region. For a
 * symptom without an attribute key id, the metric comes from the path inside the symptom's
 * resource kind attribute key, or else from the metric key service. Cancelling rewrites the cancel
 * time and message and puts the alarm back, and canceled alarms are later purged by cancel time.
 */
package com.vmware.statsplatform.persistence.impl;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.AlarmSearchResult;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.sharding.AlarmCancelInfo;
import com.vmware.statsplatform.persistence.symptom.SymptomData;
import com.vmware.vcops.platform.api.model.alarm.ResourceAlarmDuration;
import com.vmware.vcops.platform.api.model.alarm.dataobject.AlarmResourceTuple;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmField;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.FilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.IFilter;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The alarms in a persistence region, by UUID.
 */
public class AlarmDataService extends EmbeddedDataService<AlarmData> implements IAlarmDataService {

    static final String REGION = "ALARM_REGION";

    /**
     * Needed by metricOf only when a symptom's attribute key does not hold a three-part path.
     */
    private IMetricKeyDataService metricKeyDataService;

    public AlarmDataService() {
        super(REGION);
    }

    public void setMetricKeyDataService(IMetricKeyDataService metricKeyDataService) {
        this.metricKeyDataService = metricKeyDataService;
    }

    @Override
    protected XDBDocumentID resourceOf(AlarmData row) {
        return row.getResourceId();
    }

    @Override
    public XDBDocumentID insert(AlarmData alarm) {
        // An alarm without an id gets a random UUID, and that UUID string becomes the region key.
        if (alarm.getId() == null) {
            alarm.setId(PersistenceService.createXDBDocumentID(ObjectType.ALARM, UUID.randomUUID().toString()));
        }
        region().put(alarm.getId().getUUID(), alarm);
        return alarm.getId();
    }

    @Override
    public void update(AlarmData alarm) {
        region().put(alarm.getId().getUUID(), alarm);
    }

    @Override
    public AlarmData fetchById(XDBDocumentID alarmId) {
        return get(alarmId);
    }

    @Override
    public AlarmData fetchById(Integer resourceId, XDBDocumentID alarmId) {
        AlarmData alarm = get(alarmId);
        // Returns null both when the alarm is missing and when it belongs to another resource.
        return alarm != null && isOf(alarm.getResourceId(), resourceId) ? alarm : null;
    }

    @Override
    public List<AlarmData> fetchByIdSet(Set<XDBDocumentID> alarmIds) {
        List<AlarmData> result = new ArrayList<AlarmData>();
        for (XDBDocumentID id : alarmIds) {
            AlarmData alarm = get(id);
            if (alarm != null) {
                result.add(alarm);
            }
        }
        return result;
    }

    @Override
    public List<AlarmData> getAllActiveAlarms(final Collection<Integer> resourceIds,
            final Set<CommonConstants.EventTypes> types) {
        // A null type set accepts every event type.
        return select(alarm -> alarm.isActive() && resourceIds.contains(alarm.getResourceId().getInternalId())
                && (types == null || types.contains(alarm.getType())));
    }

    @Override
    public AlarmData getActiveAlarmCancelOthers(final int resourceId, final int attributeId, final MetricKey metricKey,
            final int eventClass, long cancelTime) {
        List<AlarmData> alarms = select(alarm -> alarm.isActive() && isOf(alarm.getResourceId(), resourceId)
                && alarm.getAlarmType() == eventClass && isOn(alarm, attributeId, metricKey));
        AlarmData newest = null;
        for (AlarmData alarm : alarms) {
            // The strict greater-than keeps the first alarm met among those with equal start
            // times.
            if (newest == null || alarm.getStartTimeUTC() > newest.getStartTimeUTC()) {
                newest = alarm;
            }
        }
        // Every other matching alarm is canceled and written back, so at most one matching alarm
        // stays active; with no matches the result is null.
        for (AlarmData alarm : alarms) {
            if (alarm != newest) {
                alarm.setCancelTimeUTC(cancelTime);
                update(alarm);
            }
        }
        return newest;
    }

    private boolean isOn(AlarmData alarm, int attributeId, MetricKey metricKey) {
        SymptomData symptom = alarm.getSymptomId() == null ? null
                : SymptomDataService.region().get(alarm.getSymptomId().getUUID());
        if (symptom != null && symptom.getAttributeKeyID() != null) {
            // A symptom with an attribute key id decides by that id alone; the metric key is
            // compared only when the id is absent.
            return symptom.getAttributeKeyID() == attributeId;
        }
        return metricKey != null && metricKey.equals(metricOf(alarm));
    }

    @Override
    public List<AlarmData> getAlarmsBetween(final Integer resourceId, final long startTimeUTC, final long endTimeUTC) {
        // This is an overlap test. For the range 100 to 200, an alarm started at 50 and canceled
        // at 120 is included, one canceled at 90 is not, and an active one started at 150 is
        // included.
        return select(alarm -> isOf(alarm.getResourceId(), resourceId) && alarm.getStartTimeUTC() <= endTimeUTC
                && (alarm.isActive() || alarm.getCancelTimeUTC() >= startTimeUTC));
    }

    @Override
    public List<AlarmData> getAlarmsByResourceIDs(final Set<Integer> resourceIds,
            Collection<AlarmResourceTuple> tuples) {
        final Set<String> alarmIds = new HashSet<String>();
        for (AlarmResourceTuple tuple : tuples) {
            alarmIds.add(tuple.getAlarmId().toString());
        }
        // Tuple alarm ids are compared as strings against the UUID string of each alarm id; a null
        // resource set accepts any resource.
        return select(alarm -> alarmIds.contains(alarm.getId().getUUID())
                && (resourceIds == null || resourceIds.contains(alarm.getResourceId().getInternalId())));
    }

    @Override
    public AlarmSearchResult queryAlarms(final AlarmQuerySpec spec) {
        List<AlarmData> alarms = select(alarm -> spec.getFilterGroup() == null || matches(spec.getFilterGroup(), alarm));
        // Both bounds are clamped to the list size. For example, with 10 matches, from 8 and count
        // 5 give from 8 and to min(13, 10) = 10, so two alarms; a negative from starts at 0 and a
        // negative count runs to the end.
        int from = spec.getFrom() < 0 ? 0 : Math.min(spec.getFrom(), alarms.size());
        int to = spec.getCount() < 0 ? alarms.size() : Math.min(from + spec.getCount(), alarms.size());
        return new AlarmSearchResult(new ArrayList<AlarmData>(alarms.subList(from, to)));
    }

    private static boolean matches(IFilter filter, AlarmData alarm) {
        if (filter instanceof FilterGroup) {
            FilterGroup group = (FilterGroup) filter;
            // Any operator other than OR is treated as AND. The loop stops at the first member
            // that breaks the rule: a false member for AND, a true member for OR. An empty group
            // gives true for AND and false for OR.
            boolean and = group.getOperator() != FilterGroup.CompoundOperator.OR;
            for (IFilter member : group.getFilters()) {
                if (matches(member, alarm) != and) {
                    return !and;
                }
            }
            return and;
        }
        Filter leaf = (Filter) filter;
        return leaf.matches(fieldOf(alarm, (AlarmField) leaf.getField()));
    }

    private static Object fieldOf(AlarmData alarm, AlarmField field) {
        switch (field) {
        case resourceId:
            return alarm.getResourceId().getUUID();
        case alarm_type:
            return alarm.getAlarmType();
        case start_time:
            return alarm.getStartTimeUTC();
        case cancel_time:
            // A missing cancel time is matched as 0.
            return alarm.getCancelTimeUTC() == null ? 0L : alarm.getCancelTimeUTC();
        default:
            // Only the four fields above can be filtered; any other field throws.
            throw new IllegalArgumentException("alarms cannot be filtered by " + field);
        }
    }

    /**
     * The metric of an alarm is the metric path of its symptom's attribute key
     * ("adapter kind|resource kind|metric path"), else the metric of its attribute id.
     */
    private MetricKey metricOf(AlarmData alarm) {
        SymptomData symptom = alarm.getSymptomId() == null ? null
                : SymptomDataService.region().get(alarm.getSymptomId().getUUID());
        if (symptom == null) {
            return null;
        }
        String key = symptom.getResourceKindAttributeKey();
        // The limit of 3 keeps any "|" inside the metric path in the third part. For example,
        // "A|B|cpu|usage" gives the path "cpu|usage"; a key with fewer parts falls back to the
        // attribute key id.
        String[] parts = key == null ? new String[0] : key.split("\\|", 3);
        if (parts.length == 3) {
            return MetricKey.parseMetricKey(parts[2]);
        }
        return symptom.getAttributeKeyID() == null ? null
                : metricKeyDataService.getMetricKeyById(symptom.getAttributeKeyID());
    }

    @Override
    public List<ResourceAlarmDuration> getTopNResourceAlarmDuration(Set<Integer> resourceIds, long startTimeUTC,
            long endTimeUTC, MetricKey metricKey, int limit) {
        Map<Integer, Long> durations = new HashMap<Integer, Long>();
        // metricKey must not be null, since it is the receiver of equals below.
        for (AlarmData alarm : select(alarm -> resourceIds.contains(alarm.getResourceId().getInternalId()))) {
            // Each alarm is clipped to the range. With the range 0 to 100, a canceled alarm from
            // 20 to 50 adds 30, and an active alarm started at 80 adds 20, so the resource totals
            // 50.
            long end = alarm.isActive() ? endTimeUTC : Math.min(endTimeUTC, alarm.getCancelTimeUTC());
            long start = Math.max(startTimeUTC, alarm.getStartTimeUTC());
            if (end > start && metricKey.equals(metricOf(alarm))) {
                durations.merge(alarm.getResourceId().getInternalId(), end - start, Long::sum);
            }
        }
        List<ResourceAlarmDuration> result = new ArrayList<ResourceAlarmDuration>();
        for (Map.Entry<Integer, Long> entry : durations.entrySet()) {
            result.add(new ResourceAlarmDuration(entry.getKey(), entry.getValue()));
        }
        // Sorted by descending total duration, then cut to the first limit entries.
        result.sort((a, b) -> Double.compare(b.getAlarmDuration(), a.getAlarmDuration()));
        return result.size() > limit ? new ArrayList<ResourceAlarmDuration>(result.subList(0, limit)) : result;
    }

    @Override
    public void cancelAlarms(long cancelTime, List<AlarmCancelInfo> alarms) {
        for (AlarmCancelInfo info : alarms) {
            AlarmData alarm = region().get(info.getAlarmId());
            // Alarms that are missing, or that belong to a resource other than the one given, are
            // skipped without error.
            if (alarm != null && isOf(alarm.getResourceId(), info.getResourceId())) {
                alarm.setCancelTimeUTC(cancelTime);
                alarm.setMessageInfo(info.getMessage());
                update(alarm);
            }
        }
    }

    @Override
    public void cancelAlarmsUsingUpdateTime(List<AlarmCancelInfo> alarms) {
        for (AlarmCancelInfo info : alarms) {
            AlarmData alarm = region().get(info.getAlarmId());
            if (alarm != null && isOf(alarm.getResourceId(), info.getResourceId())) {
                Long updated = alarm.getUpdateTimeUTC();
                // The cancel time becomes the alarm's last update time, or its start time if it
                // was never updated.
                alarm.setCancelTimeUTC(updated != null ? updated : alarm.getStartTimeUTC());
                alarm.setMessageInfo(info.getMessage());
                update(alarm);
            }
        }
    }

    @Override
    public int deleteCanceledAlarms(final long beforeUTC) {
        // Only canceled alarms whose cancel time is strictly before the cutoff are removed; the
        // count comes from the inherited delete.
        return delete(alarm -> !alarm.isActive() && alarm.getCancelTimeUTC() < beforeUTC);
    }
}
