/*
 * Holds one notification plugin instance: its id, the name of its plugin type and its transmission
 * configuration, all fixed at construction and returned as stored.
 */
package com.vmware.vcops.platform.api.model.alarm.dataobject;

import com.galvarex.alive.common.adapter3.config.AlertTransmissionConfig;

import java.io.Serializable;

/** An instance of an alert notification plugin: its id, the plugin type and its configuration. */
public class NotificationPlugin implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String pluginId;
    private final String pluginType;
    /**
     * Kept by reference without copying, so getPluginConfig returns the very object the
     * constructor received.
     */
    private final AlertTransmissionConfig pluginConfig;

    public NotificationPlugin(String pluginId, String pluginType, AlertTransmissionConfig pluginConfig) {
        this.pluginId = pluginId;
        this.pluginType = pluginType;
        this.pluginConfig = pluginConfig;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getPluginType() {
        return pluginType;
    }

    public AlertTransmissionConfig getPluginConfig() {
        return pluginConfig;
    }
}
