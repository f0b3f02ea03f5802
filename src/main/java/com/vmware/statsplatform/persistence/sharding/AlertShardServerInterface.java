/*
 * Declares the alert calls a shard answers. The client reaches each one through this interface's
 * simple name plus the method name, so every name here must match the string the client sends.
 */
package com.vmware.statsplatform.persistence.sharding;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * The alert data service of a shard, as {@link EmbeddedShardServerInterface} describes.
 */
public interface AlertShardServerInterface extends EmbeddedShardServerInterface {

    Result<?> insert(AlertData alert);

    PlatformResult update(AlertData alert);

    Result<?> fetchById(XDBDocumentID alertId);

    Result<?> fetchByIdSet(Set<XDBDocumentID> alertIds);

    Result<?> getAlertByResource(Integer resourceId, XDBDocumentID alertId);

    /**
     * Receives only this shard's resources as full document ids, and the client reads the answer
     * as a map from each id to its active alerts.
     */
    Result<?> getAllActiveAlerts(Collection<XDBDocumentID> resourceIds, Set<CommonConstants.AlertTypeEnum> types);

    Result<?> getSuspendedAlerts(long timeUTC);

    /**
     * The client reads the answer as a Boolean and treats null as false.
     */
    Result<?> cancelAlerts(Integer resourceId, List<UUID> alertIds, long cancelTime);

    Result<?> truncateCanceledAlertsWithRootCauses(long beforeUTC);

    PlatformResult truncate();
}
