/*
 * Serves the alert side of moving a resource's data between shards, using the alert data service
 * bean from Spring. The integer resource id is turned into its document id through the caching
 * service, because active alerts are looked up by document id. Reads and cancels cover only active
 * alerts, while putResourceData removes all of the resource's alerts before inserting the given
 * ones.
 */
package com.vmware.statsplatform.persistence.sharding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * Moves the active alerts of a resource between shards.
 */
public class AlertShardingSupportServer implements AlertShardingClient.AlertShardingSupport {

    private static IAlertDataService service() {
        return (IAlertDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.ALERT);
    }

    private static XDBDocumentID docId(Integer resourceId) {
        return SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class)
                .getIdByIntegerId(resourceId);
    }

    private static Set<AlertData> active(Integer resourceId) {
        XDBDocumentID id = docId(resourceId);
        // An unknown resource, or one missing from the answer map, gives an empty set instead of
        // null, so callers can iterate directly.
        Set<AlertData> alerts = id == null ? null : service().getAllActiveAlerts(Collections.singleton(id), null).get(id);
        return alerts == null ? Collections.<AlertData>emptySet() : alerts;
    }

    @Override
    public Result<?> getResourceData(Integer resourceId) {
        return Result.success(new ArrayList<AlertData>(active(resourceId)));
    }

    @Override
    public PlatformResult putResourceData(Integer resourceId, ArrayList<?> data) {
        IAlertDataService service = service();
        service.truncateByResource(resourceId);
        // Resolved once and set on every alert, so in a merge the source's alerts are rebound to
        // the target resource.
        XDBDocumentID id = docId(resourceId);
        for (Object item : data) {
            AlertData alert = (AlertData) item;
            alert.setResourceID(id);
            service.insert(alert);
        }
        return new PlatformResult();
    }

    @Override
    public PlatformResult cancelResourceData(Integer resourceId) {
        List<UUID> ids = new ArrayList<UUID>();
        for (AlertData alert : active(resourceId)) {
            // Alert ids are stored as UUID strings and parsed here; a malformed one makes
            // UUID.fromString throw IllegalArgumentException.
            ids.add(UUID.fromString(alert.getId().getUUID()));
        }
        // One call with a single current timestamp cancels them all through this shard's service.
        service().cancelAlerts(resourceId, ids, System.currentTimeMillis());
        return new PlatformResult();
    }
}
