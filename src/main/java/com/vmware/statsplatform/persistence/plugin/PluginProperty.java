/*
 * Describes one input that a plugin instance or rule takes: its key, description, data type, a
 * list of enum values, a length, a required flag, a display order, a default value and a name key.
 * All values are set once in the constructor.
 */
package com.vmware.statsplatform.persistence.plugin;

import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationPluginProperty;

import java.io.Serializable;
import java.util.List;

/**
 * A property that an alert plugin instance or a notification rule of the plugin takes; kept with
 * the plugin metadata.
 */
public class PluginProperty implements Serializable {

    /**
     * The class must stay serializable because AlertPluginMetadata, which is itself serialized,
     * holds lists of it.
     */
    private static final long serialVersionUID = 1L;

    private final String key;
    private final String description;
    private final NotificationPluginProperty.DataTypeEnum dataType;
    private final List<String> enumValues;
    private final int length;
    private final boolean required;
    /**
     * A primitive int, so it is never absent and reads 0 when the caller passes 0, unlike nameKey,
     * which may be null.
     */
    private final int displayOrder;
    private final String defaultValue;
    private final Integer nameKey;

    public PluginProperty(String key, String description, NotificationPluginProperty.DataTypeEnum dataType,
            List<String> enumValues, int length, boolean required, int displayOrder, String defaultValue,
            Integer nameKey) {
        this.key = key;
        this.description = description;
        this.dataType = dataType;
        this.enumValues = enumValues;
        this.length = length;
        this.required = required;
        this.displayOrder = displayOrder;
        this.defaultValue = defaultValue;
        this.nameKey = nameKey;
    }
}
