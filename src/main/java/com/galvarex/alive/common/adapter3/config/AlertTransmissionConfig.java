package com.galvarex.alive.common.adapter3.config;

import java.io.Serializable;
import java.util.Map;

/**
 * The configuration of an instance of an outbound alert plugin: the plugin type (key), the instance id and
 * the values of the plugin's properties.
 */
public class AlertTransmissionConfig implements Serializable {

    private static final long serialVersionUID = -6658012379624925617L;
    private final String key;
    private final String instanceId;
    private final Map<String, String> properties;

    public AlertTransmissionConfig(String key, String instanceId, Map<String, String> properties) {
        this.key = key;
        this.instanceId = instanceId;
        this.properties = properties;
    }

    public String getKey() {
        return key;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /** the property values by property key, which the plugin reads when it is configured */
    public Map<String, String> getProperties() {
        return properties;
    }
}
