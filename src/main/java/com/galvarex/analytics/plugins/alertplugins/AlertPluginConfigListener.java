/*
 * Keeps running alert plugin instances in step with plugin configuration changes in the key-value
 * store. For each changed key, change re-reads the instance configuration and ignores the reported
 * change type: a missing or disabled configuration deletes the instance from whichever
 * transmission wrapper holds it, and an enabled one is turned into a NotificationPlugin and passed
 * to the wrapper that already knows its id or its type. The file transmission wrapper is always
 * checked before the alert transmission wrapper.
 */
package com.galvarex.analytics.plugins.alertplugins;

import com.galvarex.analytics.plugins.uploadplugins.FileTransmissionWrapper;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistenceLisenter;
import com.vmware.statsplatform.persistence.impl.AlertPluginDataService;
import com.vmware.statsplatform.persistence.plugin.AlertPluginInstanceConfig;
import com.vmware.statsplatform.persistence.plugin.IAlertPluginDataService;
import com.vmware.vcops.controller.retriever.AlertPluginService;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationPlugin;

import java.util.Map;

import org.apache.log4j.Logger;

public class AlertPluginConfigListener implements IGlobalPersistenceLisenter {

    private static final Logger logger = Logger.getLogger(AlertPluginConfigListener.class);

    /**
     * Looked up once from the Spring context in the constructor and used for every configuration
     * read.
     */
    private IAlertPluginDataService alertPluginDataService = null;

    public AlertPluginConfigListener() {
        this.alertPluginDataService = (IAlertPluginDataService) SpringService.getInstance()
                .getBean("alertPluginDataService",
                        AlertPluginDataService.class);
    }

    /**
     * Synchronized so two change batches on this listener cannot interleave their deletes and
     * configures. Errors from the store read, the delete or the configure are logged and the loop
     * moves on to the next key.
     */
    @Override
    public synchronized void change(Map<String, IGlobalPersistenceLisenter.ChangeType> keys) {
        if (keys == null || keys.isEmpty()) {
            logger.info("null or empty change events from KV store");

            return;
        }

        AlertPluginInstanceConfig instanceConfig = null;
        NotificationPlugin plugin = null;

        for (Map.Entry<String, IGlobalPersistenceLisenter.ChangeType> entry : keys.entrySet()) {
            if (entry.getKey() == null) {
                logger.error("null key in the change event from KV store");

                continue;
            }

            try {
                instanceConfig = this.alertPluginDataService.getAlertPluginInstance(entry.getKey());
            } catch (Exception e) {
                logger.error("Failed to get the alert plugin instance from KV store with id = " + entry.getKey(), e);

                continue;
            }

            // A null result means the configuration no longer exists; a disabled configuration is
            // handled the same way, so disabling removes the running instance.
            if (instanceConfig == null || !instanceConfig.isEnabled()) {
                logger.info("delete an alert plugin instance with key = " + entry.getKey());

                String key = entry.getKey();

                // The instance id is the text after the last dot; for example key
                // AlertPluginInstanceConfig.abc gives abc. A key without a dot yields no id and is
                // skipped.
                int start = key.lastIndexOf('.');
                if (start == -1) {
                    logger.error("Illegal alert plugin instance key " + key);

                    continue;
                }
                key = key.substring(start + 1); // get other part besides class name in the key
                try {
                    // If neither wrapper holds the id, nothing is deleted.
                    if (FileTransmissionWrapper.getInstance().containsPluginInstance(key)) {
                        FileTransmissionWrapper.getInstance().deletePluginInstance(key);
                    } else if (AlertTransmissionWrapper.getInstance().containsPluginInstance(key)) {
                        AlertTransmissionWrapper.getInstance().deletePluginInstance(key);
                    }
                } catch (Exception e) {
                    logger.error("Failed to delete AlertHandlerPlugin instance with key = " + key, e);
                }

                continue;
            } else {
                logger.info("add/update an alert plugin instance with key = " + entry.getKey());

                plugin = new AlertPluginService().constructNotificationPlugin(instanceConfig, true);

                try {
                    // Matching on plugin type as well as id lets a wrapper take a new instance of
                    // a type it already serves; a plugin known to neither wrapper is left
                    // unconfigured with no further log entry.
                    if (FileTransmissionWrapper.getInstance().containsPluginInstance(plugin
                            .getPluginId()) || FileTransmissionWrapper
                            .getInstance()
                            .containsPluginType(plugin.getPluginType())) {
                        FileTransmissionWrapper.getInstance().configure(plugin);
                    } else if (AlertTransmissionWrapper.getInstance().containsPluginInstance(plugin
                            .getPluginId()) || AlertTransmissionWrapper
                            .getInstance()
                            .containsPluginType(plugin.getPluginType())) {
                        AlertTransmissionWrapper.getInstance().configure(plugin);
                    }
                } catch (Exception e) {
                    logger.error(
                            "Failed to configure AlertHandlerPlugin instance with id = " + plugin
                                    .getPluginId(), e);

                    continue;
                }
            }
        }
    }

    @Override
    public String getFilter() {
        // Regular expression for the keys this listener is about, anchored to the
        // AlertPluginInstanceConfig prefix.
        return "^AlertPluginInstanceConfig.*?";
    }

    @Override
    public boolean sendMeDeleteAll() {
        return false;
    }

    @Override
    public String getName() {
        return "AlertPluginConfigListener";
    }

}
