package com.vmware.statsplatform.persistence.alert;

import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The alerts of the resources. An alert is active while its cancel time is 0.
 */
public interface IAlertDataService extends IEmbeddedAbstractDataService {

    /** Stores a new alert, giving it an id when it has none; returns the id. */
    XDBDocumentID insert(AlertData alert);

    void update(AlertData alert);

    AlertData fetchById(XDBDocumentID alertId);

    List<AlertData> fetchByIdSet(Set<XDBDocumentID> alertIds);

    /** The alert when it belongs to the resource. */
    AlertData getAlertByResource(Integer resourceId, XDBDocumentID alertId);

    /** The active alerts of each resource, of the given types when they are not null. */
    Map<XDBDocumentID, Set<AlertData>> getAllActiveAlerts(Collection<XDBDocumentID> resourceIds,
            Set<CommonConstants.AlertTypeEnum> types);

    /** The active suspended alerts whose suspension ends by the time. */
    List<AlertData> getSuspendedAlerts(long timeUTC);

    /**
     * Cancels the active alerts of the resource with those UUIDs at the time; false when one of
     * them is not there.
     */
    boolean cancelAlerts(Integer resourceId, List<UUID> alertIds, long cancelTime);

    /** Deletes the alerts cancelled before the time, with their root causes; returns how many. */
    int truncateCanceledAlertsWithRootCauses(long beforeUTC);

    void truncate();
}
