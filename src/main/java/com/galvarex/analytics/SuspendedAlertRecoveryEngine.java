/*
 * Finds suspended alerts mastered on this node that have expired as of the analytics timer's
 * current time. It groups their ids by internal resource id and passes the map to a newly built
 * AnalyticsServer. The single instance is created on first request and driven by the recovery
 * thread.
 */
package com.galvarex.analytics;

import com.galvarex.alive.dbaccess.AlertDistributorServer;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.vcops.analytics.AnalyticsServer;
import com.vmware.vcops.auth.server.AuthorizationCheckerImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Performs suspended alert expiration check.
 */
public final class SuspendedAlertRecoveryEngine 
{
    private static final Logger logger = Logger.getLogger(SuspendedAlertRecoveryEngine.class);
    private static SuspendedAlertRecoveryEngine alertRecoveryEngine = null;

    private SuspendedAlertRecoveryEngine() 
    {
        
    }
    
    public static SuspendedAlertRecoveryEngine getInstance()
    {
        if (alertRecoveryEngine == null)
        {
            alertRecoveryEngine = new SuspendedAlertRecoveryEngine();
        }
        return alertRecoveryEngine;
    }
        
    /**
     * Fetches all locally mastered suspended alerts that have expired 
     * and passes them, grouped by resource, to the analytics server.
     */
    public void updateSuspendedAlert() 
    {
        List<AlertData> alerts = AlertDistributorServer.getInstance().getLocalExpiredSuspendedAlerts(AnalyticsTimer.getCurrentTimeInMillis());
        // With no expired alerts, no server is built and nothing is sent.
        if(alerts != null && !alerts.isEmpty()) 
        {
            Map<Integer, Set<UUID>> resToAlertIds = new HashMap<>();
            for(AlertData ad : alerts)
            {
                Integer rid = ad.getResourceID().getInternalId();
                // An id that is not a valid UUID string throws IllegalArgumentException and ends
                // this pass.
                UUID alertId = UUID.fromString(ad.getId().getUUID());
                Set<UUID> ids = resToAlertIds.get(rid);
                if(ids == null)
                {
                    ids = new HashSet<>();
                    resToAlertIds.put(rid, ids);
                }
                // Alerts A and B on resource 5 and C on resource 7 give {5: {A, B}, 7: {C}}; a
                // repeated id is kept once.
                ids.add(alertId);
            }
            // A new server with a fresh authorization checker is built on each pass that finds
            // alerts.
            AnalyticsServer analyticsServer = new AnalyticsServer(new AuthorizationCheckerImpl()); 
            analyticsServer.updateExpiredSuspendedAlerts(resToAlertIds);
        }
    }
}
