/*
 * Stores alerts in a persistence region keyed by the UUID string of their id, reading them through
 * the inherited get, select and delete. Cancelling a batch first checks every alert before
 * changing any. Purging canceled alerts also removes, from the root cause region, the root causes
 * that point at the deleted alerts.
 */
package com.vmware.statsplatform.persistence.impl;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.rootcause.RootCauseData;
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

import org.apache.geode.cache.Region;

/**
 * The alerts in a persistence region, by UUID.
 */
public class AlertDataService extends EmbeddedDataService<AlertData> implements IAlertDataService {

    static final String REGION = "ALERT_REGION";

    public AlertDataService() {
        super(REGION);
    }

    @Override
    protected XDBDocumentID resourceOf(AlertData row) {
        return row.getResourceID();
    }

    @Override
    public XDBDocumentID insert(AlertData alert) {
        // An alert without an id gets a random UUID, and that UUID string becomes the region key.
        if (alert.getId() == null) {
            alert.setId(PersistenceService.createXDBDocumentID(ObjectType.ALERT, UUID.randomUUID().toString()));
        }
        region().put(alert.getId().getUUID(), alert);
        return alert.getId();
    }

    @Override
    public void update(AlertData alert) {
        region().put(alert.getId().getUUID(), alert);
    }

    @Override
    public AlertData fetchById(XDBDocumentID alertId) {
        return get(alertId);
    }

    @Override
    public List<AlertData> fetchByIdSet(Set<XDBDocumentID> alertIds) {
        List<AlertData> result = new ArrayList<AlertData>();
        for (XDBDocumentID id : alertIds) {
            AlertData alert = get(id);
            if (alert != null) {
                result.add(alert);
            }
        }
        return result;
    }

    @Override
    public AlertData getAlertByResource(Integer resourceId, XDBDocumentID alertId) {
        AlertData alert = get(alertId);
        return alert != null && isOf(alert.getResourceID(), resourceId) ? alert : null;
    }

    @Override
    public Map<XDBDocumentID, Set<AlertData>> getAllActiveAlerts(Collection<XDBDocumentID> resourceIds,
            final Set<CommonConstants.AlertTypeEnum> types) {
        final Set<XDBDocumentID> resources = new HashSet<XDBDocumentID>(resourceIds);
        Map<XDBDocumentID, Set<AlertData>> result = new HashMap<XDBDocumentID, Set<AlertData>>();
        // Alerts are grouped by resource, so resources with no active alert have no entry; a null
        // type set accepts every alert type.
        for (AlertData alert : select(alert -> alert.isActive() && resources.contains(alert.getResourceID())
                && (types == null || types.contains(alert.getTypeEnum())))) {
            result.computeIfAbsent(alert.getResourceID(), resource -> new HashSet<AlertData>()).add(alert);
        }
        return result;
    }

    @Override
    public List<AlertData> getSuspendedAlerts(final long timeUTC) {
        // Selects suspended active alerts whose suspension ended at or before the given time.
        return select(alert -> alert.isActive()
                && alert.getControlState() == CommonConstants.AlertStateEnum.ALERT_STATE_SUSPENDED
                && alert.getSuspendUntilUTC() <= timeUTC);
    }

    @Override
    public boolean cancelAlerts(Integer resourceId, List<UUID> alertIds, long cancelTime) {
        List<AlertData> alerts = new ArrayList<AlertData>();
        // The first pass only checks the ids: one missing alert, or one belonging to another
        // resource, returns false before any alert is changed.
        for (UUID alertId : alertIds) {
            AlertData alert = region().get(alertId.toString());
            if (alert == null || !isOf(alert.getResourceID(), resourceId)) {
                return false;
            }
            alerts.add(alert);
        }
        for (AlertData alert : alerts) {
            // Alerts that are already canceled are left as they are, yet they still count toward
            // the true result.
            if (alert.isActive()) {
                alert.setCancelTimeUTC(cancelTime);
                alert.setStatus(EventConstants.AlertStatusEnum.ALERT_STATUS_CANCELED);
                update(alert);
            }
        }
        return true;
    }

    @Override
    public int truncateCanceledAlertsWithRootCauses(final long beforeUTC) {
        final Set<XDBDocumentID> deleted = new HashSet<XDBDocumentID>();
        // The ids are gathered before deleting because the deleted alerts are needed afterwards to
        // match their root causes.
        for (AlertData alert : select(alert -> !alert.isActive() && alert.getCancelTimeUTC() < beforeUTC)) {
            deleted.add(alert.getId());
        }
        int count = delete(alert -> deleted.contains(alert.getId()));
        Region<String, RootCauseData> rootCauses = PersistenceService.getRegion(RootCauseDataService.REGION);
        List<String> causes = new ArrayList<String>();
        // Scans the whole root cause region for causes that point at a deleted alert.
        for (Map.Entry<String, RootCauseData> entry : rootCauses.entrySet()) {
            if (deleted.contains(entry.getValue().getAlertID())) {
                causes.add(entry.getKey());
            }
        }
        rootCauses.removeAll(causes);
        // The count covers deleted alerts only, not the root causes removed with them.
        return count;
    }
}
