package com.vmware.vcops.analytics;
import com.galvarex.alive.common.adapter3.config.AlertTransmissionConfig;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.property.LduProperties;
import com.galvarex.alive.common.plugins.AlertPluginTestReply;
import com.galvarex.alive.dbaccess.AlarmDistributorServer;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ProblemAlertManager;
import com.galvarex.analytics.plugins.alertplugins.AlertTransmissionWrapper;
import com.galvarex.analytics.plugins.uploadplugins.FileTransmissionWrapper;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alert.AlertActionResult;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.vcops.analytics.utils.EventAlarmInfo;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.controller.retriever.AlertService;
import com.vmware.vcops.federation.ILDUEntity;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.alarm.AlertResult;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Alert;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationPlugin;
import com.vmware.vcops.platform.api.model.alarm.query.AlertField;
import com.vmware.vcops.platform.api.model.alarm.query.AlertFilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.AlertQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.api.model.common.result.NotificationPluginResult;
import com.vmware.vcops.platform.api.model.common.result.PropertiesResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.analytics.AnalyticsInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.apache.log4j.Logger;

/**
 * I serve as some api for analytics
 */

public class AnalyticsServer implements ILDUEntity, AnalyticsInterface {

    private static final Logger logger = Logger.getLogger(AnalyticsServer.class);
    /**
     * Cancels the alarms of every resource missing from AnalyticsEngine.getExistingResourceIds()
     * and removes those resources from resourceToAlarms in place. Event ids with no entry in
     * uuidToAlarm are skipped, so the returned list can be shorter than the ids given.
     */
    private List<AlarmData> cancelAlarmsForNotLoadedResources(Map<Integer, EventAlarmInfo> resourceToAlarms, Map<UUID, AlarmData> uuidToAlarm) {
        Set<Integer> resIds = AnalyticsEngine.getExistingResourceIds();
        Set<Integer> notLoadedResources = new HashSet<Integer>();
        List<AlarmData> cancelledAlarms = new ArrayList<AlarmData>();
        // One timestamp is taken up front, so every alarm cancelled in this call gets the same
        // cancel time.
        long curTime = System.currentTimeMillis();
        for (Map.Entry<Integer, EventAlarmInfo> entry : resourceToAlarms.entrySet()) {
            if (!resIds.contains(entry.getKey())) {
                notLoadedResources.add(entry.getKey());
                Set<EventBase> events = new HashSet<EventBase>();
                for (UUID alarmId : entry.getValue().getAllEventIds()) {
                    AlarmData ad = uuidToAlarm.get(alarmId);
                    if (ad != null) {
                        events.add(AlarmDistributorServer.eventFromAlarm(ad));
                        cancelledAlarms.add(ad);
                    }
                }
                // cancelAlarms is called only when at least one alarm was resolved for the
                // resource.
                if (!events.isEmpty()) {
                    AlarmDistributorServer.getInstance().cancelAlarms(events, curTime);
                }
            }
        }
        // Removal waits until the loop has finished, for the same iteration reason as in
        // getAlertsForNotLoadedResources.
        if (!notLoadedResources.isEmpty()) {
            resourceToAlarms.keySet().removeAll(notLoadedResources);
        }
        return cancelledAlarms;
    }

    /*--------------- Alert Operations ------------------------*/

    /**
     * suspend alerts
     */
    public AlertResult suspendAlerts(final Map<Integer, Set<UUID>> resToAlertIds, final int minutes) {
        PlatformTracer tracer = newTracer("suspendAlerts");
        AlertResult result = new AlertResult();
        try {
            // A failure in the local pass is logged and swallowed, so loaded resources are still
            // processed remotely. Any not-loaded keys already removed stay removed.
            AlertService alertSrv = new AlertService();
            AlertActionResult actionResult = suspendAlertsForNotLoadedResources(resToAlertIds, minutes);
            result.addAlerts(alertSrv.createAlerts(actionResult.getAlertDatas()));
        } catch (Exception e) {
            logger.error("Failed to suspend alerts for not monitored resources", e);
        }
        // An empty map means every resource was unloaded or no ids were given, so no remote
        // operation is sent.
        if (!resToAlertIds.isEmpty()) {
            AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
            AlertResult resultTmp = analyticsClient.performOperationOnResources(
                    new SuspendAlertsOperation(resToAlertIds, minutes), AlertResult.class, tracer, resToAlertIds.keySet());
            result.addAlerts(resultTmp.getAlerts());
            result.addErrors(resultTmp.getErrors(), true);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Suspends alerts on resources that are not loaded. Loaded resources are handled remotely by
     * suspendAlerts. The caller's map loses its not-loaded keys.
     */
    private AlertActionResult suspendAlertsForNotLoadedResources(Map<Integer, Set<UUID>> resToAlertIds, int minutes) {
        Set<UUID> alertsToUpdate = getAlertsForNotLoadedResources(resToAlertIds);
        List<AlertData> alertsUpdated = new ArrayList<AlertData>();
        AlertActionResult result = new AlertActionResult();
        if (!alertsToUpdate.isEmpty()) {
            List<AlertData> alertDatas = retrieveAlerts(alertsToUpdate);
            if (alertDatas != null && !alertDatas.isEmpty()) {
                long currentTime = System.currentTimeMillis();
                // For example, minutes = 30 gives suspendUntil = currentTime + 1,800,000 ms.
                long suspendUntil = currentTime + TimeUnit.MINUTES.toMillis(minutes);
                for (AlertData alertData : alertDatas) {
                    // Only alerts that setAlertSuspended reports as changed are saved and
                    // returned. The others may still add detail to result through its last
                    // argument.
                    if (ProblemAlertManager.setAlertSuspended(alertData, suspendUntil, currentTime, result)) {
                        saveAlert(alertData);
                        alertsUpdated.add(alertData);
                    }
                }
            }
        }
        result.addAlertDatas(alertsUpdated);
        return result;
    }

    /**
     * Returns the alert ids of every resource absent from
     * AnalyticsEngine.getExistingResourceIds(). When the same id appears under more than one
     * resource, it is kept once.
     */
    private Set<UUID> getAlertsForNotLoadedResources(Map<Integer, Set<UUID>> resToAlertIds) {
        Set<Integer> resIds = AnalyticsEngine.getExistingResourceIds();
        Set<Integer> notLoadedResources = new HashSet<Integer>();
        Set<UUID> alertsToUpdate = new HashSet<UUID>();
        for (Map.Entry<Integer, Set<UUID>> entry : resToAlertIds.entrySet()) {
            if (!resIds.contains(entry.getKey())) {
                notLoadedResources.add(entry.getKey());
                alertsToUpdate.addAll(entry.getValue());
            }
        }
        // Keys are gathered first and removed after the loop. Removing them inside the entrySet
        // iteration would throw ConcurrentModificationException.
        if (!notLoadedResources.isEmpty()) {
            // This removal changes the caller's map. Afterwards it holds only loaded resources,
            // and the public alert operations pass exactly those keys to
            // performOperationOnResources. The local pass must therefore run before the remote
            // call, or alerts on unloaded resources would be sent as well.
            resToAlertIds.keySet().removeAll(notLoadedResources);
        }
        return alertsToUpdate;
    }

    /**
     * take alerts ownership
     */
    public AlertResult takeOwnershipAlerts(final Map<Integer, Set<UUID>> resToAlertIds) {
        PlatformTracer tracer = newTracer("takeOwnershipAlerts");
        AlertResult result = new AlertResult();
        try {
            AlertService alertSrv = new AlertService();
            AlertActionResult actionResult = takeAlertOwnershipForNotLoadedResources(resToAlertIds);
            result.addAlerts(alertSrv.createAlerts(actionResult.getAlertDatas()));
        } catch (Exception e) {
            logger.error("Failed to take ownership of alerts for not monitored resources", e);
        }
        if (!resToAlertIds.isEmpty()) {
            AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
            AlertResult resultTmp = analyticsClient.performOperationOnResources(
                    new TakeOwnershipAlertsOperation(resToAlertIds), AlertResult.class, tracer, resToAlertIds.keySet());
            result.addAlerts(resultTmp.getAlerts());
            result.addErrors(resultTmp.getErrors(), true);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Takes ownership of alerts on not-loaded resources. The alerts returned include changed
     * alerts and alerts the current session already owned.
     */
    private AlertActionResult takeAlertOwnershipForNotLoadedResources(Map<Integer, Set<UUID>> resToAlertIds) {
        Set<UUID> alertsToUpdate = getAlertsForNotLoadedResources(resToAlertIds);
        List<AlertData> alertsUpdated = new ArrayList<AlertData>();
        AlertActionResult result = new AlertActionResult();
        if (!alertsToUpdate.isEmpty()) {
            List<AlertData> alertDatas = retrieveAlerts(alertsToUpdate);
            if (alertDatas != null && !alertDatas.isEmpty()) {
                long currentTime = System.currentTimeMillis();
                for (AlertData alertData : alertDatas) {
                    // An alert the current session already owns goes into the result without being
                    // changed or saved. This keeps a repeated take-ownership call from failing on
                    // it.
                    if (ProblemAlertManager.isOwnedByCurrentSession(alertData)) {
                        // this alert is owned by current session
                        // so add it to be updated
                        alertsUpdated.add(alertData);
                    } else if (ProblemAlertManager.setAlertOwnership(alertData, currentTime, result)) {
                        saveAlert(alertData);
                        alertsUpdated.add(alertData);
                    }
                }
            }
        }
        result.addAlertDatas(alertsUpdated);
        return result;
    }

    /**
     * remove alerts ownership
     */
    public AlertResult releaseOwnershipAlerts(final Map<Integer, Set<UUID>> resToAlertIds) {
        PlatformTracer tracer = newTracer("releaseOwnershipAlerts");
        AlertResult result = new AlertResult();
        try {
            AlertService alertSrv = new AlertService();
            AlertActionResult actionResult = releaseAlertOwnershipForNotLoadedResources(resToAlertIds);
            result.addAlerts(alertSrv.createAlerts(actionResult.getAlertDatas()));
        } catch (Exception e) {
            logger.error("Failed to release ownership of alerts for not monitored resources", e);
        }
        if (!resToAlertIds.isEmpty()) {
            AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
            AlertResult resultTmp = analyticsClient.performOperationOnResources(
                    new ReleaseOwnershipAlertsOperation(resToAlertIds), AlertResult.class, tracer, resToAlertIds.keySet());
            result.addAlerts(resultTmp.getAlerts());
            result.addErrors(resultTmp.getErrors(), true);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * remove alerts ownership by owner
     */
    public AlertResult releaseOwnershipAlertsByOwnerId(final UUID ownerId) {
        // Finds every alert owned by ownerId, groups the alert ids by integer resource id, and
        // releases them through releaseOwnershipAlerts.
        AlertFilterGroup.AlertFilterGroupBuilder builder = AlertFilterGroup.builder();
        builder.addFilter(new Filter(AlertField.owner, QueryCompareOperator.EQ, Collections
                .singletonList(ownerId)));
        AlertQuerySpec spec = new AlertQuerySpec(builder.build());
        AlertService alertSrv = new AlertService();
        Map<Integer, Set<UUID>> resToAlertIds = new HashMap<Integer, Set<UUID>>();
        AlertResult alertResult = alertSrv.queryAlerts(spec);
        // When the query fails, the map stays empty. The release then does only the local pass, on
        // nothing, and the query failure is not reported in the returned result.
        if (alertResult.isSucceeded()) {
            for (Alert alert : alertResult.getAlerts()) {
                UUID resUUID = alert.getResourceId();
                Integer resId = AnalyticsEngine.getIntegerIdFromUUId(resUUID);
                Set<UUID> alerts = resToAlertIds.get(resId);
                if (alerts == null) {
                    alerts = new HashSet<UUID>();
                    resToAlertIds.put(resId, alerts);
                }
                alerts.add(alert.alertId);
            }
        }
        return releaseOwnershipAlerts(resToAlertIds);
    }

    /**
     * Releases ownership of alerts on not-loaded resources. Only alerts that
     * setAlertOwnershipReleased reports as changed are saved and returned.
     */
    private AlertActionResult releaseAlertOwnershipForNotLoadedResources(Map<Integer, Set<UUID>> resToAlertIds) {
        Set<UUID> alertsToUpdate = getAlertsForNotLoadedResources(resToAlertIds);
        List<AlertData> alertsUpdated = new ArrayList<AlertData>();
        AlertActionResult result = new AlertActionResult();
        if (!alertsToUpdate.isEmpty()) {
            List<AlertData> alertDatas = retrieveAlerts(alertsToUpdate);
            if (alertDatas != null && !alertDatas.isEmpty()) {
                long currentTime = System.currentTimeMillis();
                for (AlertData alertData : alertDatas) {
                    if (ProblemAlertManager.setAlertOwnershipReleased(alertData, currentTime, result)) {
                        saveAlert(alertData);
                        alertsUpdated.add(alertData);
                    }
                }
            }
        }
        result.addAlertDatas(alertsUpdated);
        return result;
    }

    /**
     * update expired suspended alerts
     */
    public AlertResult updateExpiredSuspendedAlerts(final Map<Integer, Set<UUID>> resToAlertIds) {
        PlatformTracer tracer = newTracer("updateExpiredSuspendedAlerts");
        AlertResult result = new AlertResult();
        try {
            AlertService alertSrv = new AlertService();
            result.addAlerts(alertSrv.createAlerts(updateAlertSuspensionForNotLoadedResources(resToAlertIds)));
        } catch (Exception e) {
            logger.error("Failed to update expired suspended alerts for not monitored resources", e);
        }
        if (!resToAlertIds.isEmpty()) {
            AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
            AlertResult resultTmp = analyticsClient.performOperationOnResources(
                    new UpdateExpiredSuspendedAlertsOperation(resToAlertIds), AlertResult.class, tracer, resToAlertIds.keySet());
            // Unlike the other alert operations, remote errors are not copied into result here,
            // and remote alerts are added only when the whole remote call succeeded.
            if (resultTmp.isSucceeded()) {
                result.addAlerts(resultTmp.getAlerts());
            }
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Returns the alerts whose expired suspension was updated and saved. There is no
     * AlertActionResult, because setExpiredSuspendedAlert takes none.
     */
    private List<AlertData> updateAlertSuspensionForNotLoadedResources(Map<Integer, Set<UUID>> resToAlertIds) {
        Set<UUID> alertsToUpdate = getAlertsForNotLoadedResources(resToAlertIds);
        List<AlertData> alertsUpdated = new ArrayList<AlertData>();
        if (!alertsToUpdate.isEmpty()) {
            List<AlertData> alertDatas = retrieveAlerts(alertsToUpdate);
            if (alertDatas != null && !alertDatas.isEmpty()) {
                long currentTime = System.currentTimeMillis();
                for (AlertData alertData : alertDatas) {
                    if (ProblemAlertManager.setExpiredSuspendedAlert(alertData, currentTime)) {
                        saveAlert(alertData);
                        alertsUpdated.add(alertData);
                    }
                }
            }
        }
        return alertsUpdated;
    }

    @Override
    public PlatformResult updateProperties(final LduProperties properties) {
        PlatformTracer tracer = newTracer("updateProperties");
        String analyticsInstanceName = PlatformEnvironment.getAnalyticsInstanceName();
        PlatformResult result = new PlatformResult();
        // With null properties, or no ANALYTICS section for this instance, an empty PlatformResult
        // is returned and the configuration is left unchanged.
        if (properties != null) {
            Properties newProperties = properties.getProperties(LduProperties.Entity.ANALYTICS, analyticsInstanceName);
            if (newProperties != null) {
                AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();
                result = analyticsConfiguration.updateProperties(newProperties);
            }
        }
        result.setTracer(tracer.end());
        return result;
    }
    
    @Override
    public PropertiesResult getProperties() {
        PlatformTracer tracer = newTracer("getProperties");
        String analyticsInstanceName = PlatformEnvironment.getAnalyticsInstanceName();
        LduProperties lduProperties = new LduProperties();
        PropertiesResult result = new PropertiesResult(lduProperties);
        AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();
        Properties retievedProperties = analyticsConfiguration.getAllProperties();
        Map<String, java.util.Properties> analyticsProperties = new HashMap<String, java.util.Properties>();
        // All configuration properties are returned under this node's analytics instance name
        // only.
        analyticsProperties.put(analyticsInstanceName, retievedProperties);
        lduProperties.setProperties(LduProperties.Entity.ANALYTICS, analyticsProperties);
        result.setTracer(tracer.end());
        return result;
    }

    public PlatformResult configureAlertPlugin(NotificationPlugin plugin) {
        PlatformTracer tracer = newTracer("configureAlertPlugin");
        PlatformResult result = new PlatformResult();
        try {
            boolean isConfigured = false;
            // The file transmission wrapper is checked first. A match on either plugin instance id
            // or plugin type selects a wrapper. When neither wrapper matches, nothing is
            // configured and the default result is returned.
            if (FileTransmissionWrapper.getInstance().containsPluginInstance(plugin.getPluginId()) ||
                FileTransmissionWrapper.getInstance().containsPluginType(plugin.getPluginType())) {
                isConfigured = FileTransmissionWrapper.getInstance().configure(plugin);
            } else if (AlertTransmissionWrapper.getInstance().containsPluginInstance(plugin.getPluginId()) ||
                AlertTransmissionWrapper.getInstance().containsPluginType(plugin.getPluginType())) {
                isConfigured = AlertTransmissionWrapper.getInstance().configure(plugin);
            }
        } catch (Exception e) {
            LocalizedMsg lmsg = LocalizedMsg._tr(
                    "Couldn't configure AlertHandlerPlugin instance with id = %1", new Object[]{plugin.getPluginId()});
            result = new PlatformResult(lmsg, tracer);
        }
        result.setTracer(tracer);
        tracer.end();
        return result;
    }

    public PlatformResult deleteAlertPlugin(String pluginId) {
        PlatformTracer tracer = newTracer("deleteAlertPlugin");
        PlatformResult result = new PlatformResult();
        try {
            // Only an instance id match counts here, not the plugin type. An id unknown to both
            // wrappers is ignored, and the result is the default.
            if (FileTransmissionWrapper.getInstance().containsPluginInstance(pluginId)) {
                FileTransmissionWrapper.getInstance().deletePluginInstance(pluginId);
            } else if (AlertTransmissionWrapper.getInstance().containsPluginInstance(pluginId)) {
                AlertTransmissionWrapper.getInstance().deletePluginInstance(pluginId);
            }
        } catch (Exception e) {
            LocalizedMsg lmsg = LocalizedMsg._tr(
                    "Couldn't delete AlertHandlerPlugin instance with id = %1", new Object[]{pluginId});
            result = new PlatformResult(lmsg, tracer);
        }
        result.setTracer(tracer);
        tracer.end();
        return result;
    }

    public NotificationPluginResult testAlertPlugin(AlertTransmissionConfig alertConfig) {
        PlatformTracer tracer = newTracer("testAlertPlugin");
        NotificationPluginResult result = new NotificationPluginResult();
        try {
            AlertPluginTestReply reply = null;
            if (FileTransmissionWrapper.getInstance().containsPluginInstance(alertConfig.getInstanceId()) ||
                FileTransmissionWrapper.getInstance().containsPluginType(alertConfig.getKey())) {
                reply = FileTransmissionWrapper.getInstance().testAlertPlugin(alertConfig);
            } else if (AlertTransmissionWrapper.getInstance().containsPluginInstance(alertConfig.getInstanceId()) ||
                AlertTransmissionWrapper.getInstance().containsPluginType(alertConfig.getKey())) {
                reply = AlertTransmissionWrapper.getInstance().testAlertPlugin(alertConfig);
            }
            // A null reply, which means no wrapper matched, or a passing reply leaves the result
            // with no errors.
            if (reply != null) {
                if (!reply.isStatus()) {
                    // When the target server's certificate is not trusted, the certificate chain
                    // is returned in place of an error message. The trusted flag is set to false
                    // only in this branch.
                    if (!reply.isServerTrusted()) {
                        result.setServerTrusted(reply.isServerTrusted());
                        result.setCertificateChain(reply.getCertificateChain());
                    } else {
                        result.addErrorMessage(reply.getLocalizedErrorMessage());
                    }
                }
            }
        } catch (Exception e) {
            // The exception message is put into the localized error, so a null message shows up
            // inside that text.
            result.addErrorMessage(LocalizedMsg._tr("Notification plugin test failed: %1", new Object[]{e.getMessage()}));
        }
        result.setTracer(tracer);
        tracer.end();
        return result;
    }
}
