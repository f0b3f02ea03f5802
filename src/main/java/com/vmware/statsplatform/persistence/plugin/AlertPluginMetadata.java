/*
 * Carries what one alert plugin type declares of itself: a description, a rule flag, a name key,
 * the properties its instances and its notification rules take, and its localized names. Its
 * storage key comes from the plugin type alone, so a type has one metadata record and saving again
 * yields the same key.
 */
package com.vmware.statsplatform.persistence.plugin;

import com.vmware.statsplatform.persistence.global.IGlobalSerializable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * What an alert plugin type describes of itself; kept under "AlertPluginMetadata.<plugin type>".
 */
public class AlertPluginMetadata implements IGlobalSerializable, Serializable {

    private static final long serialVersionUID = 1L;

    private final String pluginType;
    private final String description;
    private final boolean ruleEnabled;
    private final Integer nameKey;
    /**
     * Properties that a configured instance of this plugin type takes; kept as the list passed in,
     * not copied.
     */
    private final List<PluginProperty> instanceProperties;
    /**
     * Properties that a notification rule aimed at this plugin type takes.
     */
    private final List<PluginProperty> ruleProperties;
    private final Map<String, String> localizedNames;

    public AlertPluginMetadata(String pluginType, String description, boolean ruleEnabled, Integer nameKey,
            List<PluginProperty> instanceProperties, List<PluginProperty> ruleProperties,
            Map<String, String> localizedNames) {
        this.pluginType = pluginType;
        this.description = description;
        this.ruleEnabled = ruleEnabled;
        this.nameKey = nameKey;
        this.instanceProperties = instanceProperties;
        this.ruleProperties = ruleProperties;
        this.localizedNames = localizedNames;
    }

    @Override
    public String getUniqueKey() {
        // For example, plugin type "Email" gives "AlertPluginMetadata.Email".
        return "AlertPluginMetadata." + pluginType;
    }
}
