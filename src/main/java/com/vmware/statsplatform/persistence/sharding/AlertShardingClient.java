/*
 * Implements the alert data service over the shards, forwarding each call by name and merging the
 * answers. Single-resource calls go to the owner shard and resource sets are split by owner. Id
 * lookups, suspended alerts, cleanup and truncate go to every shard. Lists from several shards are
 * deduplicated by alert id while keeping order, unlike the alarm client, which joins them as they
 * come.
 */
package com.vmware.statsplatform.persistence.sharding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * The alerts of all shards: each call goes to the shards of the resources it is about, or to every
 * shard, each answering for the resources it holds.
 */
public class AlertShardingClient extends EmbeddedShardingClient<AlertData> implements IAlertDataService {

    /** The alert support of a shard ({@link AlertShardingSupportServer}) as the other members call it. */
    public interface AlertShardingSupport extends EmbeddedShardingSupportServerInterface {
    }

    public AlertShardingClient() {
        super(AlertShardServerInterface.class, AlertShardingSupport.class);
    }

    @Override
    public XDBDocumentID insert(AlertData alert) {
        // The owner shard comes from the internal integer id of the alert's resource.
        return onOwner(alert.getResourceID().getInternalId(), "insert", alert);
    }

    @Override
    public void update(AlertData alert) {
        onOwner(alert.getResourceID().getInternalId(), "update", alert);
    }

    @Override
    public AlertData fetchById(XDBDocumentID alertId) {
        // Every shard is asked, and the first non-null answer wins; an id found in no shard gives
        // null.
        for (AlertData alert : this.<AlertData>onAllShards("fetchById", alertId)) {
            if (alert != null) {
                return alert;
            }
        }
        return null;
    }

    @Override
    public List<AlertData> fetchByIdSet(Set<XDBDocumentID> alertIds) {
        return distinct(this.<List<AlertData>>onAllShards("fetchByIdSet", alertIds));
    }

    @Override
    public AlertData getAlertByResource(Integer resourceId, XDBDocumentID alertId) {
        return onOwner(resourceId, "getAlertByResource", resourceId, alertId);
    }

    @Override
    public Map<XDBDocumentID, Set<AlertData>> getAllActiveAlerts(Collection<XDBDocumentID> resourceIds,
            Set<CommonConstants.AlertTypeEnum> types) {
        // Resources arrive as document ids, but shards are found by internal integer id, so this
        // map turns each shard's integers back into document ids; two ids with the same internal
        // id keep only the last.
        Map<Integer, XDBDocumentID> byInternalId = new HashMap<Integer, XDBDocumentID>();
        for (XDBDocumentID id : resourceIds) {
            byInternalId.put(id.getInternalId(), id);
        }
        Map<XDBDocumentID, Set<AlertData>> result = new HashMap<XDBDocumentID, Set<AlertData>>();
        for (Map.Entry<String, Set<Integer>> shard : byShard(byInternalId.keySet()).entrySet()) {
            List<XDBDocumentID> ids = new ArrayList<XDBDocumentID>();
            for (Integer id : shard.getValue()) {
                ids.add(byInternalId.get(id));
            }
            // Answers are merged with putAll, so a resource key in two answers keeps the later
            // one.
            Map<XDBDocumentID, Set<AlertData>> part = onShardServer(shard.getKey(), "getAllActiveAlerts", ids, types);
            if (part != null) {
                result.putAll(part);
            }
        }
        return result;
    }

    @Override
    public List<AlertData> getSuspendedAlerts(long timeUTC) {
        return distinct(this.<List<AlertData>>onAllShards("getSuspendedAlerts", timeUTC));
    }

    @Override
    public boolean cancelAlerts(Integer resourceId, List<UUID> alertIds, long cancelTime) {
        Boolean cancelled = onOwner(resourceId, "cancelAlerts", resourceId, alertIds, cancelTime);
        // A null answer counts as not cancelled.
        return cancelled != null && cancelled;
    }

    @Override
    public int truncateCanceledAlertsWithRootCauses(long beforeUTC) {
        int removed = 0;
        for (Integer part : this.<Integer>onAllShards("truncateCanceledAlertsWithRootCauses", beforeUTC)) {
            // A null answer counts as zero.
            removed += part == null ? 0 : part;
        }
        return removed;
    }

    @Override
    public void truncate() {
        onAllShards("truncate");
    }

    /** The alerts of the answers, each once. */
    private static List<AlertData> distinct(List<List<AlertData>> parts) {
        // The map keeps each alert id at its first position, while a later duplicate replaces the
        // value. For example, answers [a1,b1] and [a2], where a1 and a2 share an id, give [a2,b1].
        Map<XDBDocumentID, AlertData> alerts = new LinkedHashMap<XDBDocumentID, AlertData>();
        for (List<AlertData> part : parts) {
            // A null shard answer is skipped.
            for (AlertData alert : part == null ? new ArrayList<AlertData>() : part) {
                alerts.put(alert.getId(), alert);
            }
        }
        return new ArrayList<AlertData>(alerts.values());
    }
}
