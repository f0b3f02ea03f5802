package com.galvarex.alive.common.plugins.generic;

import com.galvarex.alive.common.adapter3.config.AlertTransmissionConfig;
import com.galvarex.alive.common.adapter3.describe.AlertTransmissionDescribe;
import com.galvarex.alive.common.plugins.AlertPluginTestReply;

import java.util.jar.Attributes;

/**
 * An outbound plugin loaded by GenericPluginLoader. Each configured instance is a new object made
 * through the (Attributes, String) constructor from the manifest attributes and the plugin's
 * folder.
 */
public abstract class PluginBase {

    protected PluginInfo pluginInfo;

    private final Attributes attributes;
    private final String auxFolder;

    public PluginBase(Attributes attributes, String auxFolder) {
        this.attributes = attributes;
        this.auxFolder = auxFolder;
        this.pluginInfo = new PluginInfo(attributes);
    }

    /**
     * Applies an instance configuration.
     *
     * @return true when the instance can work with it
     */
    public abstract boolean configure(AlertTransmissionConfig config) throws Exception;

    /**
     * Tries the configuration, for example by connecting to the target server.
     */
    public abstract AlertPluginTestReply test(AlertTransmissionConfig config) throws Exception;

    /**
     * Releases what the instance holds; it is not used afterwards.
     */
    public abstract void clear();

    /**
     * The settings that an instance of the plugin takes.
     */
    public abstract AlertTransmissionDescribe describe();

    public PluginInfo getPluginInfo() {
        return pluginInfo;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public String getAuxFolder() {
        return auxFolder;
    }
}
