package com.galvarex.alive.common.plugins.generic;

import java.util.jar.Attributes;

/**
 * What a plugin jar's manifest says about the plugin.
 */
public class PluginInfo {

    /** manifest attribute with the key that names the plugin type */
    public static final String PLUGIN_KEY = "PLUGIN_KEY";

    private final String pluginKey;

    public PluginInfo(Attributes attributes) {
        this.pluginKey = attributes.getValue(PLUGIN_KEY);
    }

    public String getPluginKey() {
        return pluginKey;
    }
}
