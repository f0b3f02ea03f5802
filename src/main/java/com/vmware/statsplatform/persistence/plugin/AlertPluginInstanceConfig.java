/*
 * Holds one configured alert plugin instance: its document id, name, plugin type, enabled flag and
 * property map, all set once in the constructor. It also builds the global-persistence key it is
 * stored under from the id's UUID. The property map is kept as the reference passed in, so later
 * changes by the caller show through here.
 */
package com.vmware.statsplatform.persistence.plugin;

import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.Map;

/**
 * A configured instance of an alert plugin; kept under "AlertPluginInstanceConfig.<id>".
 */
public class AlertPluginInstanceConfig implements IGlobalSerializable, Serializable {

    private static final long serialVersionUID = 1L;

    private final XDBDocumentID id;
    private final String name;
    private final String pluginType;
    private final boolean enabled;
    private final Map<String, String> properties;

    public AlertPluginInstanceConfig(XDBDocumentID id, String name, String pluginType, boolean enabled,
            Map<String, String> properties) {
        this.id = id;
        this.name = name;
        this.pluginType = pluginType;
        this.enabled = enabled;
        this.properties = properties;
    }

    public XDBDocumentID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPluginType() {
        return pluginType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Builds the key from a bare id string, so a caller can look up an instance without building
     * the object; for example, id "abc" gives "AlertPluginInstanceConfig.abc".
     */
    public static String constructUniqueKey(String id) {
        return "AlertPluginInstanceConfig." + id;
    }

    @Override
    public String getUniqueKey() {
        // Uses the UUID of the document id, so two configs with the same UUID share one key; a
        // null id throws NullPointerException here.
        return constructUniqueKey(id.getUUID());
    }
}
