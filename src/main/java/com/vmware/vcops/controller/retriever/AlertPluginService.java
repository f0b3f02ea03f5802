package com.vmware.vcops.controller.retriever;

import java.util.HashMap;
import java.util.Map;

import com.galvarex.alive.common.adapter3.config.AlertTransmissionConfig;
import com.vmware.statsplatform.persistence.plugin.AlertPluginInstanceConfig;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationPlugin;

/**
 * Turns a stored notification plugin instance into the plugin of the API.
 */
public class AlertPluginService {

    /** The plugin of the instance, with its configuration properties when withProperties is set. */
    public NotificationPlugin constructNotificationPlugin(AlertPluginInstanceConfig instance, boolean withProperties) {
        String instanceId = instance.getId().getUUID();
        Map<String, String> properties = new HashMap<String, String>();
        if (withProperties && instance.getProperties() != null) {
            properties.putAll(instance.getProperties());
        }
        return new NotificationPlugin(instanceId, instance.getPluginType(),
                new AlertTransmissionConfig(instance.getPluginType(), instanceId, properties));
    }
}
